/*
 * Shows one ImageFragment inside R.layout.activity_image_bilingual, copying the image source and
 * dictionary id from the launching intent's extras into an argument bundle for it. The fragment
 * and its transaction are set up only on a fresh start. The action bar is configured on every
 * creation, and onSupportNavigateUp handles the up button.
 */
package com.galmefen.article_manager;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dictionary.article.ImageFragment;
import app.dictionary.manager.Dictionary;
import app.dictionary.resources.R;

public class ImageArticleActivityBilingual extends AppCompatActivity {

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.activity_image_bilingual);
        // Only a fresh start builds the fragment; when savedInstanceState is non-null the fragment
        // manager restores the earlier instance, so building another here would place a second
        // one.
        if (savedInstanceState == null) {
            Fragment fragment = new ImageFragment();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String image_src = extras.getString("EXTRA_IMAGE_SRC");
                Dictionary.DictionaryId dict_id = (Dictionary.DictionaryId) extras
                        .getParcelable("EXTRA_DICT_ID");
                // The bundle is built only when both extras are present; if either EXTRA_IMAGE_SRC
                // or EXTRA_DICT_ID is missing, the fragment goes ahead with no bundle.
                if (image_src != null && dict_id != null) {
                    Bundle args = new Bundle(1);
                    args.putString("ARG_IMAGE_SRC", image_src);
                    // The id arrives as a Parcelable extra but is stored as a Serializable under
                    // ARG_DICT_ID, so it has to be read back with the serializable getter.
                    args.putSerializable("ARG_DICT_ID", dict_id);
                    fragment.k( args);
                }
            }
            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
            trans.a(R.id.image_fragment, fragment);
            trans.a();
        }
        // Runs on recreation too, unlike the fragment setup above; a theme without an action bar
        // gives null and is skipped.
        ActionBar action = this.getSupportActionBar();
        if (action != null) {
            action.a( "");
            action.c( true);
        }
    }

    /**
     * Always returns true, so the up navigation counts as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        this.f.a();
        return true;
    }
}
