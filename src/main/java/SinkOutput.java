/*
 * Passes audio-device calls to one static AudioSink, each tagged with the handleIndex given at
 * construction.
 */
import java.awt.Component;

/**
 * handler is static, so each constructor replaces the sink used by every SinkOutput.
 */
final class SinkOutput extends AudioDevice {
    SinkOutput(Platform stream, int index) {
        handler = stream.createSink((byte) 1);
        handleIndex = index;
    }

    final void execute() {
        // Sends the current level for this handle.
        handler.write(handleIndex, level);
    }

    final void release() {
        // -93 goes to the sink in place of the level.
        handler.write(handleIndex, -93);
    }

    final void setLimit(int limit) throws Exception {
        // Limits above 32768 are rejected before reaching the sink; 32768 itself passes.
        if (limit > 32768)
            throw new IllegalArgumentException();
        handler.setLimit(handleIndex, limit, -95);
    }

    final void attach(Component component) throws Exception {
        handler.attach(SinkContext.owner, component, SinkSettings.mode,
                -17182);
    }

    final int getStatus() {
        return handler.getStatus(28356, handleIndex);
    }

    private int handleIndex;
    private static AudioSink handler;
}
