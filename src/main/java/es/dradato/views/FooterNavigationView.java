package es.dradato.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;

import com.google.android.material.navigation.NavigationView;

import es.dradato.R;

/**
 * Drawer content: a NavigationView with the header R.layout.nav_header and the menu R.menu.nav_menu,
 * and below it a fixed footer R.layout.nav_footer (switches and seek bars) that does not scroll
 * with the menu.
 */
public class FooterNavigationView extends LinearLayout {
	private NavigationView navigationView;
	private View footerView;

	public FooterNavigationView(Context context) {
		this(context, null);
	}

	public FooterNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		navigationView = new NavigationView(context);
		navigationView.inflateHeaderView(R.layout.nav_header);
		navigationView.inflateMenu(R.menu.nav_menu);
		addView(navigationView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		footerView = LayoutInflater.from(context).inflate(R.layout.nav_footer, this, false);
		addView(footerView);
	}

	public void setNavigationListener(NavigationView.OnNavigationItemSelectedListener listener) {
		navigationView.setNavigationItemSelectedListener(listener);
	}

	public View getHeaderView() {
		return navigationView.getHeaderView(0);
	}

	public View findFooterView(@IdRes int id) {
		return footerView.findViewById(id);
	}

	/**
	 * Colours the menu and the footer as well, since they cover this view.
	 */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		navigationView.setBackgroundColor(color);
		footerView.setBackgroundColor(color);
	}
}
