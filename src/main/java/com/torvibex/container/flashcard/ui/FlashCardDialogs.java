/*
 * Builds and shows the flashcard dialogs on top of the shared common dialog classes. One lists
 * products when imported cards belong to another product, one tells the user there are no
 * flashcards and offers an import button, and one warns that flashcards cannot start because the
 * product base does not exist. Each static method fills an args object with text, title and
 * buttons, creates the dialog and shows it, with a tag for the product-list and cannot-start
 * dialogs and none for the empty dialog.
 */
package com.torvibex.container.flashcard.ui;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.CommonDialogProductList;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class FlashCardDialogs {

    /**
     * Takes its title from the brand's no-flashcards text and runs the flashcard action through
     * MenuNavigator when the neutral button is pressed.
     */
    public static class FlashCardEmptyDialog extends CommonDialogCharSequence {

        @Override
        protected void setupTitle(TextView getTitleTextView) {
            getTitleTextView.setVisibility(View.VISIBLE);
            getTitleTextView.setText(BrandSpecs.getInstance().getNoFlashcardsText(getActivity()));
        }

        @Override
        protected void onButtonPressed(int buttonId) {
            // Only the neutral import button is acted on here; OK and other buttons fall through
            // with no action.
            switch (buttonId) {
                case DialogInterface.BUTTON_NEUTRAL:
                    MenuNavigator.runOrDeferAction(null, getActivity(), ProductType.FLASHCARD, true);
                    break;
            }
        }
    }

    /**
     * Passes the given products to the list dialog with fixed title and body strings and a single
     * OK button.
     */
    public static void showWrongProductDialog(FragmentActivity activity, Product2[] projects){
        CommonDialogProductList.ProductListArgs productListArgs = new CommonDialogProductList.ProductListArgs();
        productListArgs.setProducts(projects);
        productListArgs.setTextResId(R.string.flashcard_wrong_product_import_body)
            .setTitleResId(R.string.flashcard_wrong_product_import_title)
            .setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK});
        CommonDialogProductList productList = new CommonDialogProductList();
        productList.show(activity, productListArgs, DialogTag.TAG_FLASHCARDS_DIALOG_WRONG_PRODUCT_IN_IMPORT, null);
    }
    
    public static void showEmptyDialog(ActionBarActivity activity){
    	// No text or title is set on the args; FlashCardEmptyDialog fills the title itself in
    	// setupTitle.
    	CommonDialogCharSequence.CharSequenceArgs sequence = new CommonDialogCharSequence.CharSequenceArgs();
        sequence
                .setButtons(CommonDialogFragment.DialogButton.OK,
                        CommonDialogFragment.DialogButton.neutral(R.string.flashcard_import));
        FlashCardEmptyDialog emptyDialog =  new FlashCardEmptyDialog();
        emptyDialog.show(activity, sequence, null);
    }
    
    public static void showCantStartDialog(ActionBarActivity activity){
         CommonDialogCharSequence.CharSequenceArgs cantProductArgs =
                 (CommonDialogCharSequence.CharSequenceArgs) new CommonDialogCharSequence.CharSequenceArgs()
                         .setTextResId(R.string.flashcard_product_base_does_not_exist)
                         .setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK});
         // The title is set only when a current product exists; otherwise the dialog shows just
         // the text and the OK button.
         if (LaunchApplication.getCurrentProduct() != null) {
             cantProductArgs.setTitle(LaunchApplication.getCurrentProduct().getDisplayName(" ", true));
         }
         CommonDialogCharSequence cantProduct = new CommonDialogCharSequence();
         cantProduct.show(activity, cantProductArgs, DialogTag.TAG_FLASHCARDS_DIALOG_CANT_START_WARNING, null);
    }
}
