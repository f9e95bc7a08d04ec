/*
 * Callback through which events, from scored results to reset, cancel and retry actions, reach an
 * implementer.
 */
package net.garrafen.qube;

/*
  이벤트를 전달하기 위한 콜백
*/
public interface EventCallback {
    public void onResult(String score, String rank, String percentile);
    public void onToggle(boolean isOpen);
    public void onItemChanged(int size, boolean isCorrect);
    public void onReset();
    public void onCancel();
    public void onRetry();
}
