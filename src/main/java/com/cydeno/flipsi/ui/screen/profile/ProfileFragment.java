/*
 * Shows one user's profile: a collapsing header with name, round photo, network icon and blurred
 * background, a RecyclerView adapter with details and linked accounts, and an options menu for
 * favorite, add or delete friend, and edit. The user comes in as the "user" parcelable argument.
 * onCreateView binds it at once, then asks the network's UserSource for fuller data, and the
 * onUsersLoaded callback goes through showUser to rebind the header, adapter details, menu and
 * write button. Subclasses change behaviour by overriding protected hooks such as getLayoutId,
 * bindUserInfo, loadUserInfo, bindBackground, updateMenu and updateWriteState. Adapter taps push
 * friends, albums, another profile or chat onto the back stack in the same container, and photo
 * taps open the photo viewer.
 */
package com.cydeno.flipsi.ui.screen.profile;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.objects.Background;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.adapters.ProfileListAdapter;
import com.cydeno.flipsi.ui.screen.BaseFragment;
import com.cydeno.flipsi.ui.screen.ChatFragment;
import com.cydeno.flipsi.ui.screen.UserAlbumsFragment;
import com.cydeno.flipsi.ui.screen.UserFriendsFragment;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.BlurTransformation;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseFragment implements UserSource.UserListCallback, ProfileListAdapter.AccountListener, ProfileListAdapter.ItemListener
{
    /**
     * The profile being shown. showUser replaces it with loaded data. toggleFavorite,
     * addOrDeleteFriend, updateWriteState and onFabClick read it without a null check.
     */
    protected User user;

    private ProfileListAdapter adapter;
    private RecyclerView list;
    protected ImageView background;
    protected View backgroundOverlay;
    protected TextView titleName;
    private AppBarLayout appBar;
    protected TextView infoName;
    protected ImageView photo;
    protected ImageView networkIcon;
    protected ImageView vipBadge;
    protected ViewGroup photoBox;
    /**
     * Decides whether the write button is shown. hasFab returns it, and updateWriteState sets it.
     */
    protected boolean canWrite;
    /**
     * Dark colour computed by bindBackground, or the fixed colour a subclass sets. setupViews
     * passes it on again when it is non-zero.
     */
    protected int headerColor;

    /**
     * Typed arrays indexed by network id, loaded in updateDrawer. They stay null when a subclass
     * overrides updateDrawer with an empty body.
     */
    private TypedArray smallNetworkIcons;
    private TypedArray colorNetworkIcons;
    /**
     * Kept from onCreateOptionsMenu so friend-status and favorite changes can rebuild it. Until
     * then it is null, and updateMenu returns early.
     */
    private Menu menu;
    /**
     * 1 for an add request and 2 for a delete. The result callback reads it to choose the new
     * friend status.
     */
    private int friendRequestStep;

    /**
     * The "user" key must match the key onCreateView reads.
     */
    public static ProfileFragment newInstance(User user)
    {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("user", user);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the menu field stays null.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        LogUtils.log("ProfileFragment onCreateView ");

        // bindViews must run before setupRecyclerView, which uses the list view found there.
        View v = inflater.inflate(getLayoutId(), parent, false);
        bindViews(v);
        setupRecyclerView();

        // Loads the network icon arrays before bindPhoto and bindBackground index into them.
        updateDrawer();

        if (getArguments() != null && getArguments().containsKey("user"))
            user = getArguments().getParcelable("user");

        if (user != null)
        {
            // A first bind from the argument data. loadUserInfo later replaces it with the fetched
            // profile through onUsersLoaded.
            bindUserInfo(user.getName(), getPhotoUrlFor(user),
                    user.getStatusMsg(), user.getNetworkId());
            loadUserInfo(user.getUid(), user.getNetworkId());
            bindBackground(user.getUid(), user.getPhotoUrl(), user.getNetworkId());
        }

        return v;
    }

    protected void updateDrawer()
    {
        Resources res = getResources();
        smallNetworkIcons = res.obtainTypedArray(R.array.networkIconSmall);
        colorNetworkIcons = res.obtainTypedArray(R.array.networkIconColor);
    }

    protected int getLayoutId()
    {
        return R.layout.fragment_profile_coord;
    }

    protected void bindViews(View view)
    {
        appBar = (AppBarLayout) view.findViewById(R.id.main_appbar);
        list = (RecyclerView) view.findViewById(R.id.list);
        photoBox = (ViewGroup) view.findViewById(R.id.include_photo_box);
        titleName = (TextView) view.findViewById(R.id.tvTitleName);
        infoName = (TextView) view.findViewById(R.id.tvInfoName);
        photo = (ImageView) view.findViewById(R.id.ivPhoto);
        networkIcon = (ImageView) view.findViewById(R.id.ivIcon);
        vipBadge = (ImageView) view.findViewById(R.id.ivVip);
        background = (ImageView) view.findViewById(R.id.ivBackground);
        backgroundOverlay = view.findViewById(R.id.backgroundOverlay);
    }

    protected void setupRecyclerView()
    {
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ProfileListAdapter();
        list.setAdapter(adapter);
        adapter.setItemListener(this);
        adapter.setAccountListener(this);
    }

    /**
     * statusMsg is not used here and the photo is always bound as non-VIP. Subclasses may use
     * both.
     */
    protected void bindUserInfo(String name, String photoUrl, String statusMsg, int networkId)
    {
        titleName.setText(name);
        infoName.setText(name);
        bindPhoto(photoUrl, false, networkId);
    }

    protected void bindPhoto(String photoUrl, boolean isVip, int networkId)
    {
        if (photoUrl != null && !photoUrl.isEmpty())
        {
            // The photo is resized to a square of the photo view's layout width. For example, a
            // width of 120 gives 120x120 with 60 passed to AvatarTransformation. The current
            // drawable stays as the placeholder until the new image loads.
            int size = photo.getLayoutParams().width;
            Picasso.with(photoBox.getContext().
                    getApplicationContext())
                    .load(photoUrl)
                    .resize(size, size)
                    .transform(new AvatarTransformation((int) (size * 0.5f), 0))
                    .centerCrop()
                    .placeholder(photo.getDrawable())
                    .into(photo);
        }
        else
            photo.setImageResource(R.drawable.ava_round);

        vipBadge.setVisibility(isVip ? View.VISIBLE : View.GONE);

        // VIP photos get the circle frame. Other photos get a transparent box, which clears any
        // earlier frame.
        if (isVip)
            photoBox.setBackgroundResource(R.drawable.vip_circle);
        else
            photoBox.setBackgroundColor(0);

        User.bindNetIcon(networkId, networkIcon, smallNetworkIcons, colorNetworkIcons);
    }

    protected void loadUserInfo(String uid, int networkId)
    {
        UserSource source = UserSource.create(networkId, getActivity().getApplicationContext());

        if (source != null)
        {
            // Networks other than 0 look the user up by searching on the uid. Network 0 loads by a
            // one-item id list. Both reply to onUsersLoaded, and a null source means nothing is
            // loaded.
            if (networkId != 0)
                source.searchUsers(uid, this);
            else
            {
                ArrayList<String> uids = new ArrayList<>();
                uids.add(uid);
                source.loadUsersByIds(uids, false, this);
            }
        }
    }

    protected void showUsers(ArrayList<User> users)
    {
        adapter.setAccounts(users);
    }

    public ProfileListAdapter getAdapter()
    {
        return adapter;
    }

    protected void setHeaderColor(int color)
    {
        // Colours the title and app bar together. bindBackground calls this with 0 first, making
        // both transparent.
        titleName.setBackgroundColor(color);
        appBar.setBackgroundColor(color);
    }

    @Override
    protected void setupViews()
    {
        super.setupViews();

        // The toolbar is made transparent with no shadow so the header image shows through, and
        // any stored header colour is passed to notifyOffsetChanged again.
        getToolbar().setBackgroundColor(0);
        setShadowVisible(false);
        if (headerColor != 0)
            notifyOffsetChanged(headerColor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        LogUtils.log("ProfileFragment onCreateOptionsMenu");
        this.menu = menu;
        updateMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void updateMenu(Menu menu)
    {
        if (user == null || menu == null)
            return;

        // The menu is cleared and inflated again each time, so item visibility always comes from
        // the current user alone.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.profile_menu, menu);

        MenuItem favorite = menu.findItem(R.id.action_favorite);
        MenuItem add = menu.findItem(R.id.action_add);
        MenuItem del = menu.findItem(R.id.action_delete);
        MenuItem edit = menu.findItem(R.id.action_edit);

        // Favorite shows for anyone but yourself who is a friend or comes from network 0. The
        // filled star marks a current favorite.
        boolean isFavoriteVisible = user.getFriendStatus() != User.IS_ME
                && (user.getFriendStatus() == User.IS_FRIEND || user.getNetworkId() == 0);
        favorite.setVisible(isFavoriteVisible);

        if (isFavoriteVisible)
            favorite.setIcon(user.isFavorite() ? R.drawable.ic_star_vector : R.drawable.ic_star_border_vector);

        int netId = user.getNetworkId();
        // Add shows for no friendship or an incoming request, and delete only for friends, both
        // only on network 3. Edit shows only on your own network-0 profile.
        add.setVisible((user.getFriendStatus() == User.NO_FRIEND || user.getFriendStatus() ==  User.FRIEND_IN_REQUEST) && netId == 3);
        del.setVisible(user.getFriendStatus() == User.IS_FRIEND && netId == 3);

        edit.setVisible(user.getFriendStatus() == User.IS_ME && netId == 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.action_favorite:
                toggleFavorite();
                break;

            // Add and delete share one handler, which picks the action from the current friend
            // status.
            case R.id.action_delete:
            case R.id.action_add:
                addOrDeleteFriend();
                break;

            case R.id.action_edit:
                openEditProfile();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Resets the header colour to transparent, then picks the image. A saved Background with
     * folder type 1 loads an asset path, type 2 loads a file, and any other non-zero type returns
     * before anything is applied. Type 0 loads photoUrl. The dark colour is the network colour
     * with its HSV value lowered by 0.2; for example, a value of 0.9 becomes 0.7. That colour is
     * shown behind the blurred image and stored in headerColor.
     */
    protected void bindBackground(String uid, String photoUrl, int netId)
    {
        setHeaderColor(0);

        Background background = AppPrefs.loadBackground(uid, getActivity());
        int networkColor = colorNetworkIcons.getColor(netId, 0);
        float[] hsv = new float[3];
        Color.colorToHSV(networkColor, hsv);
        hsv[2] -= 0.2f;
        int darkColor = Color.HSVToColor(hsv);

        Picasso picasso = Picasso.with(getActivity().getApplicationContext());
        RequestCreator requestCreator;

        if (background.getFolderType() != 0)
        {
            int folder = background.getFolderType();
            String path = background.getPath();

            if (folder == 1)
                requestCreator = picasso.load("file:///android_asset/" + path);

            else if (folder == 2)
                requestCreator = picasso.load(new File(path));

            else
                return;
        }
        else
            requestCreator = picasso.load(photoUrl);


        requestCreator.transform(new BlurTransformation(0.2f, 2.0f, 0.3f));
        requestCreator.into(this.background);
        this.background.setBackgroundColor(darkColor);
        backgroundOverlay.setBackgroundColor(0);

        headerColor = darkColor;
        notifyOffsetChanged(darkColor);
    }

    private void toggleFavorite()
    {
        // Preferences are updated based on the old flag, then the flag is flipped and its new
        // value is sent to the server.
        if (user.isFavorite())
            AppPrefs.removeFavorite(user.getUid(), getActivity().getApplicationContext());
        else
            AppPrefs.addFavorite(user.getUid(), getActivity().getApplicationContext());

        user.setFavorite(!user.isFavorite());

        FlipsiWebSManager.getInstance(getActivity().getApplicationContext())
                .setUserFavorite(user.getUid(), user.getNetworkId(), user.isFavorite());

        // Rebuilds the menu so the star icon matches the new state.
        updateMenu(menu);
    }

    private void addOrDeleteFriend()
    {
        // The status is captured before the request so the callback knows whether this was a new
        // request or an acceptance.
        final int requestStatus = user.getFriendStatus();

        UserSource source = UserSource.create(user.getNetworkId(), getActivity().getApplicationContext());
        UserSource.StringCallback callback = new UserSource.StringCallback()
        {
            @Override
            public void onResult(String result)
            {
                LogUtils.log("ProfileFragment addOrDeleteFriend onComplete result=" + result);

                // Any result containing "error" leaves the status unchanged. Otherwise step 1
                // turns NO_FRIEND into an outgoing request and an incoming request into
                // friendship, and step 2 ends the friendship.
                if (!result.contains("error"))
                {
                    switch (friendRequestStep)
                    {
                        case 1:
                            if (requestStatus == User.NO_FRIEND)
                                updateFriendStatus(User.FRIEND_OUT_REQUEST);
                            else
                                updateFriendStatus(User.IS_FRIEND);
                            break;

                        case 2:
                            updateFriendStatus(User.NO_FRIEND);
                            break;
                    }
                }
            }
        };

        if (requestStatus == User.NO_FRIEND || requestStatus == User.FRIEND_IN_REQUEST) // Add
        {
            friendRequestStep = 1;
            source.resolveUserWithKey(user.getUid(), null, callback);
        }
        else if (requestStatus == User.IS_FRIEND) // Delete
        {
            friendRequestStep = 2;
            source.resolveUser(user.getUid(), callback);
        }
        else if (requestStatus == User.FRIEND_OUT_REQUEST)
        {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.request_has_sent_msg, Toast.LENGTH_LONG).show();
        }
    }

    private void updateFriendStatus(int status)
    {
        user.setFriendStatus(status);
        // The callback may arrive after detach, and updateMenu needs the activity to inflate the
        // menu.
        if (getActivity() != null)
            updateMenu(menu);
    }

    protected void updateWriteState()
    {
        // Every profile except your own gets the write button.
        canWrite = user.getFriendStatus() != User.IS_ME;
        LogUtils.log("ProfileFragment setCanWrite " + canWrite);
        if (canWrite)
            showFab();
        else
            hideFab();
    }

    protected void openEditProfile()
    {
        // VIP users open the VIP edit screen, and everyone else the plain one, both on the back
        // stack.
        EditProfileFragment fragment = user.isVip()
                ? VipEditProfileFragment.newVipInstance(user)
                : EditProfileFragment.newInstance(user);
        
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "EditProfileFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected int getTitleResId()
    {
        return -1;
    }

    @Override
    protected boolean hasFab()
    {
        return canWrite;
    }

    @Override
    protected boolean isOpaqueHeader()
    {
        return true;
    }

    @Override
    protected int getFabIcon()
    {
        // Network 13 shows a share icon, matching onFabClick, which sends an SMS for that network
        // instead of opening chat.
        return user != null && user.getNetworkId() == 13
                ? R.drawable.ic_share : R.drawable.ic_fab_write;
    }

    @Override
    public void onUsersLoaded(List<User> users)
    {
        // Only the first returned user is used. Replies that arrive after detach, or that are null
        // or empty, are ignored.
        if (getActivity() != null && users != null && users.size() > 0)
            showUser(users.get(0));
    }

    protected void showUser(User u)
    {
        if (u != null)
        {
            // The order matters: the field is replaced first because updateMenu and
            // updateWriteState read this.user and not the parameter.
            this.user = u;

            bindUserInfo(u.getName(), getPhotoUrlFor(u), u.getStatusMsg(), u.getNetworkId());
            bindUser(u);
            updateMenu(menu);
            updateWriteState();
        }
    }

    private String getPhotoUrlFor(User u)
    {
        // The large photo is preferred and the small one is the fallback.
        return u.getPhotoUrlBig() != null ? u.getPhotoUrlBig() : u.getPhotoUrl();
    }

    protected void bindUser(User u)
    {
        adapter.setDetailInfo(u, getActivity());
    }

    // Callbacks

    @Override
    public void onActionClicked(ProfileListAdapter.ActionType action)
    {
        LogUtils.log("ProfileFragment onAction " + action);
        BaseFragment fragment = null;
        String tag = null;

        // AUDIOS opens nothing. Friends and photos replace the container and go on the back stack
        // under their tags.
        switch (action)
        {
            case FRIENDS:
                fragment = UserFriendsFragment.newInstance(user);
                tag = "UserFriendsFragment";
                break;

            case PHOTOS:
                fragment = UserAlbumsFragment.newInstance(user);
                tag = "UserPhotoAlbumsFragment";
                break;

            case AUDIOS:
                break;
        }

        if (fragment != null)
        {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, tag)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Empty hook for the adapter's buttons. MyProfileFragment gives it behaviour.
     */
    @Override
    public void onAddClicked(View v)
    {

    }

    @Override
    public void onMoreClicked(View v)
    {

    }

    @Override
    public void onPhotoClicked(Photo photo, ArrayList<Photo> photos, View sharedImage)
    {
        int selected = 0;

        // Finds the tapped photo's position by pid. If none matches, the viewer opens at index 0.
        for (int i = 0; i < photos.size(); i++)
        {
            if (photos.get(i).getPid().equals(photo.getPid()))
            {
                selected = i;
                break;
            }
        }

        Photo.openPhoto(selected, sharedImage, photos, getActivity());
    }

    @Override
    public void onAccountClicked(User acc, View v)
    {
        LogUtils.log("ProfileFragment onAccountClick " + acc);
        // A linked account opens as a plain ProfileFragment on the back stack, built through
        // newInstance.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, newInstance(acc), "ProfileFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onFabClick()
    {
        if (user.getNetworkId() != 13)
        {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, ChatFragment.newInstance(user), "ChatFragment")
                    .addToBackStack(null)
                    .commit();
        }
        else
        {
            Intent intent = AppUtils.createSmsIntent(user.getPhone(), getActivity());
            startActivity(intent);
        }
    }
}
