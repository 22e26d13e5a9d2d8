package com.dratavel.edu;

/**
 * The main menu under the name StartActivity, DocsViewActivity and WebViewActivity open: the
 * same screen as MenuViewActivity, which calls itself "V2Menu".
 */
public class V2MenuViewActivity extends MenuViewActivity {
}
