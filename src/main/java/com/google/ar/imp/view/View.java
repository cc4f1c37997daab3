package com.google.ar.imp.view;

/**
 * The view an ImpressApi session is set up with.
 */
public class View {
}
