// Stand-in for android-spinnerwheel's OnWheelScrollListener (antistatic.spinnerwheel), which no
// registry serves.
package antistatic.spinnerwheel;

/**
 * Told when the user starts moving the wheel and when it has come to rest on an item.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
