package com.ralrorio.baseproject.gui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrorio.baseproject.app.Page;
import com.ralrorio.baseproject.gui.fragments.BaseFragment;
import com.google.android.material.tabs.TabLayout;
import com.dradafen.abundancia.CustomApplication;
import com.dradafen.abundancia.R;

/**
 * Tabbed wrapper with four fixed page fragments in a ViewPager and a TabLayout. Navigation
 * switches tabs instead of replacing fragments, and currentFragment follows the selected tab.
 */
public class Main_wrapperActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The adapter that provides the fragment for each of the sections.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_wrapper);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentFragment in step with the tab swiped to, so property calls and Back
                // reach the visible page.
                currentFragment = mSectionsPagerAdapter.getItem(position);
                currentFragment.onReturned();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void setElementProperty(String name, Object value){
        if(name == null)return;
        String[] parts = name.split("\\.");
        if(parts == null || parts.length < 2)return;

        if(parts[0].equals("@wrapper") || parts[0].equals("@section")){
            //nothing is handled here; the base class processes it
        }

        super.setElementProperty(name, value);
    }

    @Override
    public void loadPage(Page page) {

        try {

            if (page == null) {
                page = CustomApplication.instance.nextPage;
                if(page == null)return;
            }

            //find the tab that matches the page name, then show that tab
            int c = mViewPager.getCurrentItem();
            // The page is compared by name with the selected tab's page; a match returns without
            // updating the history.
            if(mSectionsPagerAdapter.getItem(c).page.getName().equals(page.getName())){
                //do nothing, same page
                return;
            }

            int p = mSectionsPagerAdapter.getIndexOfPage(page);
            if(p>=0){
                mViewPager.setCurrentItem(p, true);
            }

            if (page.keepInHistory()) {
                updatePageStack(page);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setCurrentFragment(BaseFragment fragment){
        //assign the fragment for the current tab
        currentFragment = mSectionsPagerAdapter.getItem(mViewPager.getCurrentItem());
    }

    @Override
    public boolean goBack(){
        //only the current fragment may handle going back
        if(currentFragment != null && currentFragment.onBackPressed()){
            return true;
        }
        return false;
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must match the number of fragments filled in the constructor and the cases in
         * getPageTitle.
         */
        final byte PAGES = 4;
        BaseFragment[] fragments = new BaseFragment[PAGES];

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            //initialize the pages
            fragments[0] = (BaseFragment)Page.getPage("tab1", getApplicationContext()).getFragment();
            fragments[1] = (BaseFragment)Page.getPage("tab2", getApplicationContext()).getFragment();
            fragments[2] = (BaseFragment)Page.getPage("sc_gallery", getApplicationContext()).getFragment();
            fragments[3] = (BaseFragment)Page.getPage("tab4", getApplicationContext()).getFragment();
        }

        @Override
        public BaseFragment getItem(int position) {

            if(position >= 0 && position < PAGES)return fragments[position];

            return null;
        }

        @Override
        public int getCount() {
            return PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.tab1_title);
                case 1:
                    return getResources().getString(R.string.tab2_title);
                case 2:
                    return getResources().getString(R.string.sc_gallery_title);
                case 3:
                    return getResources().getString(R.string.tab4_title);
            }
            // Fallback title for positions outside 0 to 3.
            return "x";
        }

        /**
         * Searches from the last tab down, so if two tabs share a page name the higher index wins.
         * Returns -1 when no tab matches.
         */
        public int getIndexOfPage(Page p) {
            //find the tab that has the page, go backwards
            int i = PAGES-1;
            for(; i >= 0; i--){
                if(fragments[i].page.getName().equals(p.getName())){
                    return i;
                }
            }
            return -1;
        }
    }
}
