package com.google.ar.imp.apibindings;

import android.view.Surface;

import com.google.ar.imp.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import v1.GltfModel;

/** Interface that contains Impress SDK functions. */
public interface ImpressApi {

  /**
   * Creates a new Impress node.
   *
   * @return Impress Node ID for new node
   */
  int createImpressNode();

  /**
   * Sets a parent for the Impress node with the specified ID.
   *
   * @param nodeId Impress node ID
   * @param parentNodeId Impress node ID of the new parent
   */
  void setImpressNodeParent(int nodeId, int parentNodeId);

  /**
   * Destroys the Impress node with the specified ID.
   *
   * @param nodeId Impress node ID
   */
  void destroyImpressNode(int nodeId);

  /**
   * Starts an animation for a glTF model node.
   *
   * @param nodeId Impress node ID having a glTF model node
   * @param animationName Name of the animation to play
   * @param loopAnimation If true, animation will be played in a loop
   */
  GltfModel animateGltfModel(int nodeId, String animationName, boolean loopAnimation);

  /** Stops any active animations for the Node Id */
  void stopGltfModelAnimation(int nodeId);

  /**
   * Enables or disables the collider of a glTF model node.
   * @param nodeId Impress node ID having a glTF model node
   * @param enable True to enable collider
   */
  void setGltfModelColliderEnabled(int nodeId, boolean enable);

  /**
   * Returns a StereoSurface ID for a new stereo surface.
   *
   * @param surfaceType surface type
   */
  int createStereoSurface(int surfaceType);

  /**
   * Set Frame render mode for the given surface
   *
   * @param surfaceId Stereo Surface ID
   * @param frameMode One of {@link StereoMode} Frame Mode
   */
  void setStereoModeForStereoSurface(int surfaceId, int frameMode);

  /**
   * Sets the canvas width and height for the given Stereo Surface
   *
   * @param surfaceId Stereo Surface ID
   * @param width     Surface width
   * @param height    Surface height
   */
  void setCanvasDimensionsForStereoSurface(int surfaceId, float width, float height);

  /**
   * Returns the Android surface of a Stereo Surface.
   *
   * @param surfaceId Stereo Surface ID
   */
  Surface getSurfaceFromStereoSurface(int surfaceId);

  /** Determines how the surface lays out its content: mono, top/bottom or side by side. */
  @Retention(RetentionPolicy.SOURCE)
  @interface StereoMode {

    /** Mono or non-stereo content uses the same content for both eyes. */
    int MONO = 0;

    /** Eye content laid out top and bottom. */
    int TOP_BOTTOM = 1;

    /** Eye content laid out side by side. */
    int SIDE_BY_SIDE = 2;
  }

  /**
   * Loads a glTF model.
   *
   * @param pathToLoadFrom The location of the .glb file to load
   */
  GltfModel loadGltfModel(String pathToLoadFrom);

  /**
   * Instantiates an already loaded glTF model, ready for display.
   *
   * @param gltfId An ID of a previously loaded glTF model
   * @return Impress node ID of the new instance
   */
  int instanceGltfModel(long gltfId);

  /**
   * Instantiates an already loaded glTF model, optionally as double sided.
   *
   * @param gltfId An ID of a previously loaded glTF model
   * @param isDoubleSided if true, GLTF node will be created with doubleSided, or else in singleSided
   * @return Impress node ID of the new instance
   */
  int instanceGltfModel(long gltfId, boolean isDoubleSided);

  /**
   * Releases the memory associated with the specified glTF model.
   *
   * @param gltfId An ID of a previously loaded glTF model
   */
  void releaseGltfModel(long gltfId);

  /** Sets up the ImpressSession with the given view. */
  void setup(View view);

  /** Called when the activity hosting the session is resumed. */
  void onResume();

  /** Pauses the ImpressSession. Call this if the activity hosting the session is paused. */
  void onPause();
}
