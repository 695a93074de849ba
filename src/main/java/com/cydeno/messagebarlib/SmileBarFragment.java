/*
 * Hosts the emoji and sticker panel as a ViewPager of child fragments with a SmartTabLayout strip,
 * where a TabItem supplies the icon for each tab. The pages list is shared by reference with the
 * pager adapter, so pages appear by adding to it and calling notifyDataSetChanged. tabItems must
 * stay index-aligned with pages, because the tab view provider looks items up by position. Sticker
 * packs arrive through SmileBarListener.onPacketListRequested and are appended after the emoji
 * tab, while child events are forwarded to the same listener. The listener must therefore be set
 * before the view is created for packs to load.
 */
package com.cydeno.messagebarlib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.cydeno.messagebarlib.stickers.Sticker;
import com.cydeno.messagebarlib.stickers.StickerFragment;
import com.cydeno.messagebarlib.stickers.StickerPack;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Панель эмоджи и стикеров
 */
public class SmileBarFragment extends Fragment
        implements TabHost.OnTabChangeListener, StickerFragment.StickerHost, com.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    private ViewPager viewPager;
    private SmartTabLayout tabLayout;
    private ImageView storeButton;

    private SmileBarListener listener;

    /**
     * The same list object is read by SmilePagerAdapter, so changes here are what the pager shows.
     */
    private ArrayList<Fragment> pages = new ArrayList<>();
    private SmilePagerAdapter pagerAdapter;
    /**
     * Entry i gives the icon for page i.
     */
    private ArrayList<TabItem> tabItems = new ArrayList<>();

    /**
     * Статический фабричный метод
     */
    public static SmileBarFragment newInstance(boolean canEmoji, boolean canStickers) {
        // These keys are read back in onCreateView.
        Bundle args = new Bundle(2);
        args.putBoolean("can_emoji", canEmoji);
        args.putBoolean("can_stickers", canStickers);
        SmileBarFragment fragment = new SmileBarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.smile_bar_fragment, container, false);
        viewPager = (ViewPager) root.findViewById(R.id.mb_pager);
        tabLayout = (SmartTabLayout) root.findViewById(R.id.mb_tab);
        storeButton = (ImageView) root.findViewById(R.id.mb_store);
        // Both lists are cleared when the view is recreated, so tabs are not duplicated.
        pages.clear();
        pagerAdapter = new SmilePagerAdapter(getChildFragmentManager(), pages);
        viewPager.setAdapter(pagerAdapter);

        boolean canEmoji = getArguments().getBoolean("can_emoji");
        boolean canStickers = getArguments().getBoolean("can_stickers");
        storeButton.setVisibility(canStickers ? View.VISIBLE : View.GONE);

        tabItems.clear();
        // The custom tab provider is installed before any setViewPager call, since setViewPager
        // builds the tab views through it.
        setupTabs(tabLayout);
        // The emoji page is added first, so it sits at index 0 ahead of any sticker packs.
        if (canEmoji) {
            pages.add(EmojiconsFragment.newInstance(false));
            TabItem tabItem = new TabItem();
            tabItem.iconRes = R.drawable.ic_mb_smile_vector;
            tabItems.add(tabItem);
            pagerAdapter.notifyDataSetChanged();
            tabLayout.setViewPager(viewPager);
        }
        if (canStickers) {
            loadStickerPackets();
            storeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStoreClicked();
                    }
                }
            });
        }
        return root;
    }

    /**
     * A file path, loaded with Picasso, takes precedence over a resource icon. An iconRes of 0
     * leaves the tab without an image.
     */
    private void setupTabs(SmartTabLayout tabLayout) {
        final LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext());
        tabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter pagerAdapter) {
                View tab = inflater.inflate(R.layout.tab, container, false);
                ImageView img = (ImageView) tab.findViewById(R.id.image);
                TabItem tabItem = tabItems.get(position);
                if (tabItem.iconPath != null) {
                    Picasso.with(getActivity().getApplicationContext())
                            .load(new File(tabItem.iconPath)).into(img);
                } else if (tabItem.iconRes != 0) {
                    img.setImageResource(tabItem.iconRes);
                }
                return tab;
            }
        });
    }

    private void loadStickerPackets() {
        // With no listener nothing loads and only the emoji tab, if enabled, appears.
        if (listener != null) {
            listener.onPacketListRequested(new PacketsLoadedListener() {
                @Override
                public void onPacketsLoaded(ArrayList<StickerPack> packets) {
                    // A null list is ignored. Each pack adds a page keyed by its id as a string,
                    // and a tab whose icon path comes from pack.getName(), keeping both lists
                    // aligned. setViewPager is called again to rebuild the strip.
                    if (packets != null) {
                        for (StickerPack pack : packets) {
                            pages.add(StickerFragment.newInstance(String.valueOf(pack.getId())));
                            TabItem tabItem = new TabItem();
                            tabItem.iconPath = pack.getName();
                            tabItems.add(tabItem);
                        }
                        pagerAdapter.notifyDataSetChanged();
                        tabLayout.setViewPager(viewPager);
                    }
                }
            });
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        Fragment button = null;
        if (tabId.equals("tab_emoji")) {
            button = EmojiconsFragment.newInstance(false);
        } else if (tabId.startsWith("packet_")) {
            button = StickerFragment.newInstance(tabId.replaceFirst("packet_", ""));
        }
        if (button != null) {
            getChildFragmentManager().beginTransaction().replace(android.R.id.tabcontent, button, tabId).commit();
        }
    }

    /**
     * Обрабатывает событие backspace
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Forwarding methods below pass child events to the listener and drop them when no
        // listener is set.
        if (listener != null) {
            listener.onBackspace(v);
        }
    }

    /**
     * Обрабатывает событие написания эмоджи
     */
    @Override
    public void onEmojiconClicked(com.rockerhieu.emojicon.emoji.Emojicon emojicon) {
        if (listener != null) {
            listener.onEmojiSelected(emojicon);
        }
    }

    /**
     * Событие при нажатии на стикер
     */
    @Override
    public void onStickerSelected(Sticker sticker) {
        if (listener != null) {
            listener.onStickerSelected(sticker);
        }
    }

    /**
     * Запрос на стикеры
     */
    @Override
    public void requestStickers(String packetId, StickerFragment.StickersCallback callback) {
        if (listener != null) {
            listener.onStickerPacketSelected(packetId, callback);
        }
    }

    public void setListener(SmileBarListener listener) {
        this.listener = listener;
    }

    public interface SmileBarListener {
        void onBackspace(View v);

        /**
         * Запрос на список паков
         */
        void onPacketListRequested(PacketsLoadedListener onAttachmentReadyListener);


        void onStickerSelected(Sticker sticker);

        void onEmojiSelected(com.rockerhieu.emojicon.emoji.Emojicon emojicon);

        void onStickerPacketSelected(String packetId, StickerFragment.StickersCallback callback);

        void onStoreClicked();
    }

    public interface PacketsLoadedListener {
        void onPacketsLoaded(ArrayList<StickerPack> packets);
    }

    /**
     * Reads the shared list on every call, so the count follows whatever the fragment has
     * appended.
     */
    private static class SmilePagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        public SmilePagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }


        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Holds either an icon file path or a drawable resource for one tab.
     */
    private class TabItem {
        int iconRes;
        String iconPath;
    }
}
