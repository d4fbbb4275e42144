// Stand-in of the host platform's business exception (kd.bos), not the real platform code.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
