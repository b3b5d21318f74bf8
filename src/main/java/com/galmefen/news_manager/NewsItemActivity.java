/*
 * News item screen; all of its behavior comes unchanged from BaseNewsItemActivity.
 */
package com.galmefen.news_manager;

import app.core.news.BaseNewsItemActivity;

public class NewsItemActivity extends BaseNewsItemActivity {
}
