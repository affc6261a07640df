import java.awt.Component;

/**
 * Callers must handle checked exceptions from setLimit and attach.
 */
public interface AudioSink {
    void drawPixels(int yOffset, int[] pixels);

    void setLimit(int index, int frames, int guard) throws Exception;

    void write(int index, int frames);

    void setMode(byte mode, int on);

    void attach(int owner, Component component, boolean mode, int guard) throws Exception;

    /**
     * Unlike AudioDevice.getStatus, this one takes a guard and an index.
     */
    int getStatus(int guard, int index);
}
