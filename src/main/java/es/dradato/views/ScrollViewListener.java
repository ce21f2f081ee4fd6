package es.dradato.views;

/**
 * Told each time an ObservableScrollView scrolls.
 */
public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
