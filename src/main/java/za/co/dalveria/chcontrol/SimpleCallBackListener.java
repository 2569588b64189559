/*
 * Single-int callback; SimpleGestureDetector sends 1 for a leftward fling and 0 for a rightward
 * one.
 */
package za.co.dalveria.chcontrol;

public interface SimpleCallBackListener {
    public void callback(int selected);
}
