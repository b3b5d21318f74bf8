/*
 * Handles an incoming translate request by reading the text from the launching intent. In launch
 * mode it forwards the text to ShareActivity as a plain-text send; otherwise it looks the text up
 * in the selected dictionary and shows the article. In every case it ends by setting a result code
 * and finishing. Its collaborators are read from OdapiManager's static fields, so searchController
 * and articleManager must be set before launch, or the result is 0.
 */
package com.galmefen.odapi_ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galmefen.article_manager.ShareActivity;

import app.core.article.ArticleItem;
import app.core.article.ArticleManager;
import app.core.article.ArticleManagerApi;
import app.core.config.resources.SupportedResources;
import app.core.config.resources.SupportedResourcesParser;
import app.core.dictionary.DictionaryAndDirection;
import app.core.odapi.OdapiManager;
import app.core.search.SearchController;

import java.util.Collection;

public class StartTranslateActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceResponse = new Intent();
        // Stays 0 when a required extra is absent, either manager is null, the value text is
        // empty, or the text is forwarded in launch mode.
        int resultCode = 0;

        Intent in = getIntent();
        SearchController manager = OdapiManager.searchController;
        ArticleManagerApi dictionaryApi = OdapiManager.articleManager;
        // The client and query extras are only checked for presence; only value is read.
        if(in.hasExtra("client") && in.hasExtra("query")
                && in.hasExtra("value") && manager != null && dictionaryApi != null) {
            String text = in.getStringExtra("value");
            if(!TextUtils.isEmpty(text)) {
                SupportedResources supportedResources = SupportedResourcesParser.parse(this);
                if (supportedResources != null && "launch"
                        .equals(supportedResources.getOdapiSupportMode())) {
                    startActivity(new Intent(this, ShareActivity.class)
                            .setAction(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_TEXT, text)
                            .setType("text/plain"));
                    finish();
                } else {
                    DictionaryAndDirection selectedDictionary = OdapiManager.getSelectedDictionary();
                    Collection<DictionaryAndDirection> actualDictionaries = OdapiManager.getDictionaries();
                    // Code 11 covers both a missing selection and a selected dictionary that is no
                    // longer in OdapiManager.getDictionaries().
                    if(selectedDictionary != null && actualDictionaries.contains(selectedDictionary)) {
                        ArticleItem article = manager.findArticle(
                                selectedDictionary.dictionaryId,
                                selectedDictionary.direction,
                                text
                        );
                        if(article != null) {
                            // 10 means the article was found and passed to showArticle under the
                            // "ODAPI" controller; 14 means findArticle returned null.
                            resultCode = 10;
                            ((ArticleManager)dictionaryApi).showArticle(article, null, "ODAPI", this);
                        }else{
                            resultCode = 14;
                        }

                    } else {
                        resultCode = 11;
                    }
                }

            }
        }

        setResult(resultCode, serviceResponse);
        finish();
    }

}
