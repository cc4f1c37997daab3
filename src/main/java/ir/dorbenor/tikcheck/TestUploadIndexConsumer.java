/*
 * Adapts TestUploadActivity's two answer-block scanners to IntConsumer. Each int it receives is
 * passed on together with the same five stored values: index 0 picks scanAnswerBlock60 and any
 * other index picks scanAnswerBlock200.
 */
package ir.dorbenor.tikcheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.IntConsumer;

import org.opencv.core.Mat;

// Hands each index to one of TestUploadActivity's answer scanners, selected by index.
public final class TestUploadIndexConsumer implements IntConsumer {
    public final int index;
    public final ArrayList primary;
    public final ArrayList secondary;
    public final Mat source;
    public final HashMap answers;
    public final Mat destination;

    /**
     * Stores references, not copies, so both lists, both Mats and the answers map are shared with
     * the creator and across every call.
     */
    public TestUploadIndexConsumer(
            ArrayList primary,
            ArrayList secondary,
            Mat source,
            HashMap answers,
            Mat destination,
            int index
    ) {
        this.index = index;
        this.primary = primary;
        this.secondary = secondary;
        this.source = source;
        this.answers = answers;
        this.destination = destination;
    }

    @Override
    public void accept(int value) {
        if (this.index == 0) {
            TestUploadActivity.scanAnswerBlock60(
                    this.primary,
                    this.secondary,
                    this.source,
                    this.answers,
                    this.destination,
                    value
            );
        } else {
            TestUploadActivity.scanAnswerBlock200(
                    this.primary,
                    this.secondary,
                    this.source,
                    this.answers,
                    this.destination,
                    value
            );
        }
    }
}
