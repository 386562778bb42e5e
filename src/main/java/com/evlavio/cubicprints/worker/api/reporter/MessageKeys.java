/*
 * Defines string constants used as dot-separated message keys, in three groups: error keys under
 * the worker prefix, progress-state keys under worker.progress.states, and model topology keys
 * whose middle segment marks each one as an error or a warning. The class has no state and no
 * methods, so the values themselves are the contract, and changing one changes the key text every
 * user receives.
 */
package com.evlavio.cubicprints.worker.api.reporter;

public class MessageKeys {

    /**
     * This is the only error key outside the mesh and storage segments; the next eleven keys share
     * the worker.mesh.error prefix.
     */
    public static final String ERROR_INTERNAL = "worker.internal.error";
    public static final String ERROR_CANT_OPEN = "worker.mesh.error.cant.open";
    public static final String ERROR_FOPEN_FAIL = "worker.mesh.error.fopen.fail";
    public static final String ERROR_FILE_DOES_NOT_EXIST = "worker.mesh.error.file.does.not.exist";
    public static final String ERROR_INVALID_FILE = "worker.mesh.error.invalid.file";
    public static final String ERROR_UNEXPECTED_EOF = "worker.mesh.error.unexpected.eof";
    public static final String ERROR_FORMAT_NOT_SUPPORTED = "worker.mesh.error.format.not.supported";
    public static final String ERROR_UNKNOWN = "worker.mesh.error.unknown";
    public static final String ERROR_ABORTED = "worker.mesh.error.aborted";
    public static final String ERROR_MESH_INFO = "worker.mesh.error.info";
    public static final String ERROR_MESH_SIMPLIFY = "worker.mesh.error.simplify";
    public static final String ERROR_MESH_CONVERT = "worker.mesh.error.convert";
    /**
     * This key sits under worker.storage rather than worker.mesh, so it is a different key from
     * ERROR_FILE_DOES_NOT_EXIST despite the similar name.
     */
    public static final String ERROR_FILE_NOT_FOUND = "worker.storage.file.not.found";

    public static final String PROGRESS_STATE_DOWNLOAD = "worker.progress.states.download";
    public static final String PROGRESS_STATE_CHECK = "worker.progress.states.check";
    public static final String PROGRESS_STATE_CHECK_COMPLETE = "worker.progress.states.check.complete";
    public static final String PROGRESS_STATE_CHECK_PASSED = "worker.progress.states.check.passed";
    /**
     * The constant name ends in FAIL, but the key text ends in failed.
     */
    public static final String PROGRESS_STATE_CHECK_FAIL = "worker.progress.states.check.failed";
    public static final String PROGRESS_STATE_CONVERT = "worker.progress.states.convert";
    public static final String PROGRESS_STATE_CONVERTED_UPLOAD = "worker.progress.states.converted.upload";
    /**
     * The key puts simplify under the preview segment, the same segment as the two preview upload
     * keys below.
     */
    public static final String PROGRESS_STATE_SIMPLIFY = "worker.progress.states.preview.simplify";
    public static final String PROGRESS_STATE_PREVIEW_UPLOAD = "worker.progress.states.preview.upload";
    public static final String PROGRESS_STATE_PREVIEW_UPLOAD_COMPLETE = "worker.progress.states.preview.upload.complete";
    public static final String PROGRESS_STATE_THICKNESS = "worker.progress.states.thickness.compute";
    public static final String PROGRESS_STATE_THICKNESS_UPLOAD = "worker.progress.states.thickness.upload";
    public static final String PROGRESS_STATE_RENDER = "worker.progress.states.render";
    public static final String PROGRESS_STATE_COMPLETE = "worker.progress.states.complete";

    public static final String MODEL_NOT_FACE_MANIFOLD = "model.topology.error.not_face_manifold"; // edges with more than two faces
    /**
     * Vertex-manifold and orientation problems use the warning segment; the other three topology
     * keys use error.
     */
    public static final String MODEL_NOT_VERTEX_MANIFOLD = "model.topology.warning.not_vertex_manifold";
    public static final String MODEL_NOT_ORIENTED = "model.topology.warning.not_oriented"; // faces with incorrect orientation
    public static final String MODEL_NOT_ORIENTABLE = "model.topology.error.not_orientable";
    public static final String MODEL_NEGATIVE_VOLUME = "model.topology.error.negative_volume";
}
