import java.awt.Component;

/**
 * Callers must handle checked exceptions from moveTo and attachComponent.
 */
public interface AudioSink {
    void drawPixels(int yOffset, int[] pixels);

    void moveTo(int sourceX, int sourceY, int destX) throws Exception;

    void setRegion(int width, int height);

    void setMode(byte mode, int on);

    void attachComponent(int index, Component component, boolean someParseBoolean, int w) throws Exception;

    int getValue(int first, int second);
}
