package com.brivevo.ctplib.abstracts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Abstraktna trieda pouzivana na spravu fragmentov. Spravuje vstp (aktivitu, do ktorej chcem tieto fragmenty vkladat) a hlavnu "krabicu"
 * fragmentu. Tato aktivita sa da pouzit aj ako zaklad Hlavnej aktivity alebo nejakej vstupnej obrazovky. Zabezpecuje jednoduche prepinanie 
 * obrazoviek (fragmentov) cez funkciu showNextSlide(). Vymazanie di-ho fragmentu z tohto pola robi funkcia backToPreviousSlide().
 * 
 */
public abstract class FragmentSlider extends FragmentActivity {

	private Stack<String> fragTagStack = new Stack<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragments come back after a restart (rotation), but neither the stack nor which of
		// them were hidden: only the top one is shown again.
		if (savedInstanceState != null && savedInstanceState.containsKey("fragTagStack")) {
			fragTagStack.addAll(savedInstanceState.getStringArrayList("fragTagStack"));
			FragmentTransaction supFragTransaction = getSupportFragmentManager().beginTransaction();
			for (int i = 0; i < fragTagStack.size() - 1; i++) {
				supFragTransaction.hide(getSupportFragmentManager().findFragmentByTag(fragTagStack.get(i)));
			}
			supFragTransaction.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("fragTagStack", new ArrayList<String>(fragTagStack));
	}

	/**
	 * vlozi dany fragment do super rootu a skryje predchadzajuci fragment
	 * @param fragTag tag daneho fragmentu
	 * @param fragmentToAdd samotny budouci novy fragment
	 *
	 */
	public void showNextSlide(String fragTag, Fragment fragmentToAdd) {
		FragmentManager supFragManager = getSupportFragmentManager();
		FragmentTransaction supFragTransaction = supFragManager.beginTransaction();

		// The previous fragment is hidden, not removed, so its state survives until the user comes
		// back to it.
		if (!fragTagStack.isEmpty()) {
			Fragment currFrag = supFragManager.findFragmentByTag(fragTagStack.peek());
			supFragTransaction.hide(currFrag);
		}

		supFragTransaction.add(getSliderRootId(), fragmentToAdd, fragTag);
		// The stack mirrors the fragments added to the slider root, top first. Each tag is pushed
		// only as the fragment is added.
		fragTagStack.push(fragTag);

		supFragTransaction.commit();

	}

	/**
	 * meotda sloziaca na navrat do predosleho fragmentu z main rootu
	 * 
	 */
	private void backToPreviousSlide() {
		FragmentManager supFragManager = getSupportFragmentManager();
		FragmentTransaction supFragTransaction = supFragManager.beginTransaction();

		// Pop comes before peek, so peek returns the slide underneath. This needs at least two
		// entries, which onBackPressed ensures.
		Fragment currFragment = supFragManager.findFragmentByTag(fragTagStack.pop());
		supFragTransaction.remove(currFragment);

		Fragment backToFragment = supFragManager.findFragmentByTag(fragTagStack.peek());
		supFragTransaction.show(backToFragment);

		supFragTransaction.commit();
	}

	
	protected String getCurrentSlideTag() {
		// Returns null when no slide has been shown yet.
		return fragTagStack.isEmpty() ? null : fragTagStack.peek();
	}
	
	
	protected Fragment getCurrentSlide() {
		return fragTagStack.isEmpty() ? null : getSupportFragmentManager()
				.findFragmentByTag(fragTagStack.peek());
	}

	/**
	 * Abstraktna funkcia ktora vracia id rootu kde sa zobrazuje dany
	 * fragment,bude definovany v jej potomkoch a na zaklade toho v akom root layoute sa dany 
	 * potomok findne ide o id layoutu, do ktoreho sa ma dany fragment vlozit
	 * @return vrati ID layoutu, do ktoteho sa vklada da danho fragmentu
	 *
	 */
	protected abstract int getSliderRootId();

	@Override
	public void onBackPressed() {
		// The first slide is never removed here. With one slide left, back falls through to the
		// default activity behavior.
		if (fragTagStack.size() > 1) {
			backToPreviousSlide();
		} else {
			super.onBackPressed();
		}
	}
}
