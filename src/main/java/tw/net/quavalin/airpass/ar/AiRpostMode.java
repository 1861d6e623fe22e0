/*
 * Enumerates two modes, POST_RAW and POST_3D, with no attached behaviour.
 */
package tw.net.quavalin.airpass.ar;

public enum AiRpostMode {
    POST_RAW,
    POST_3D
}
