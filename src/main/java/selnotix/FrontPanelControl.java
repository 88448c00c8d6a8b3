package selnotix;

/**
 * A control of the device as the editor changes it. FeenaDevice.Control implements it, so every
 * change marks the map edited and out of sync.
 */
public interface FrontPanelControl {

    public int getChannel();

    public void setChannel(int ch);

    public int getControlNum();

    public void setControlNum(int cnum);

    public int getControlType();

    public void setControlType(int ctype);

    public boolean getInvert();

    public void setInvert(boolean onOff);
}
