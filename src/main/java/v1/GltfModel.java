package v1;

/**
 * A loaded or animated glTF model, as ImpressApi returns it.
 */
public interface GltfModel {
}
