/*
 * Activity for secondary screens that adds up navigation and drawer behaviour to FlexibleActivity.
 * When a drawer exists, opening it shows "Dordano" as the title and hides the keyboard, and
 * closing it puts back pageTitle. In both cases the options menu is rebuilt. Up and back use the
 * inStack flag: within a stack they finish with a slide-right animation, otherwise up opens
 * HomeActivity.
 */
package com.dordano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dordano.dordano.R;

public class SimpleActivity extends FlexibleActivity {

    static String TAG = "Dordano::SimpleActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // drawerLayout can be null for layouts without a drawer, and then no listener is set.
        if (drawerLayout != null) {

            // While the drawer is open the title shows "Dordano", and closing it restores
            // pageTitle. supportInvalidateOptionsMenu rebuilds the menu for each state.
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    setFontedTitle("Dordano");

                    supportInvalidateOptionsMenu();
                    // hide the keyboard while the drawer is open
                    if (getCurrentFocus() != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Keyboard hiding needs a focused view's window token, which is why it
                        // runs only when something has focus.
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    setFontedTitle(pageTitle);
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
        }

        // Saved state is loaded after the drawer listener is attached.
        loadState(savedInstanceState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // go back within the stack if possible, otherwise start the home screen
                if (inStack) {
                    finish();
                    // overridePendingTransition must follow finish() directly to replace the
                    // default exit animation.
                    overridePendingTransition(R.animator.slide_in_from_left, R.animator.slide_out_to_right);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, null, this, HomeActivity.class);
                    // CLEAR_TOP removes activities above an existing HomeActivity instead of
                    // stacking a new copy on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity first, and the slide animation then applies
        // to that exit only when inStack.
        super.onBackPressed();
        if (inStack) {
            overridePendingTransition(R.animator.slide_in_from_left, R.animator.slide_out_to_right);
        }
    }

}
