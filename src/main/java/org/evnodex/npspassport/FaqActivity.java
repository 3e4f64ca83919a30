package org.evnodex.npspassport;

/** The FAQ page: AboutActivity's screen with the FAQ's layout. */
public class FaqActivity extends AboutActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_faq;
    }
}
