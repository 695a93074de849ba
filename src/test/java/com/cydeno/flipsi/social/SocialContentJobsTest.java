/*
 * Checks social content on the VK network through the real screens of MainActivity: the album list
 * down to a photo and its like, the news feed with likes and the new-posts checker, a feed post's
 * audio tracks opening the player, a wall post's comments, and the events screen with a birthday
 * and a friend request. Each test starts with the flipsi and VK accounts, opens a screen and waits
 * for rows that show given texts. Activities that main starts are not launched automatically: each
 * is read with getNextStartedActivity and built with Robolectric. Results are checked both on
 * screen and directly, through the stored DAO objects or fresh network requests. The private
 * helpers at the end find a served user in networkData, a text view in a view tree, a list's
 * comment bodies and a stored news id.
 */
package com.cydeno.flipsi.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.requests.CommentsGetRequest;
import com.cydeno.flipsi.network.requests.FriendRequestsRequest;
import com.cydeno.flipsi.network.requests.FriendsRequest;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.network.results.CommentsResult;
import com.cydeno.flipsi.objects.Comment;
import com.cydeno.flipsi.objects.News;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.adapters.ProfileListAdapter;
import com.cydeno.flipsi.ui.audioplayer.AudioPlayerActivity;
import com.cydeno.flipsi.ui.imageviewer.FullScreenImageViewActivity;
import com.cydeno.flipsi.ui.screen.AlbumFragment;
import com.cydeno.flipsi.ui.screen.AlbumsFragment;
import com.cydeno.flipsi.ui.screen.EventsFragment;
import com.cydeno.flipsi.ui.screen.NewsFeedFragment;
import com.cydeno.flipsi.ui.screen.UserFriendsFragment;
import com.cydeno.flipsi.ui.screen.WallPostScreen;
import com.cydeno.flipsi.ui.screen.profile.ProfileFragment;
import com.cydeno.flipsi.ui.news.NewsUpdatesChecker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Social content on VK: albums and photos, news, a wall post, events, a post's audio tracks.
 */
public class SocialContentJobsTest extends SocialTestBase {

    @Test
    public void albumsOpenToPhotosAndAPhotoIsLikedInTheViewer() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        AlbumsFragment albums = openScreen(main, ScreenManager.ScreenType.ALBUMS, AlbumsFragment.class);
        final RecyclerView albumList = (RecyclerView) albums.getView().findViewById(R.id.list);
        // The album list fills asynchronously, so the row is polled for before it is clicked.
        waitFor("Ivan's album", () -> row(albumList, R.id.tvTitle, "Home") != null);

        row(albumList, R.id.tvTitle, "Home").performClick();
        // The click replaces the screen with AlbumFragment, which is waited for because the
        // fragment change is not immediate.
        AlbumFragment album = waitForFragment(main, AlbumFragment.class);
        final RecyclerView photoList = (RecyclerView) album.getView().findViewById(R.id.list);
        waitFor("the album's photo", () -> photoList.getChildCount() == 1);

        photoList.getChildAt(0).performClick();
        // main only records the viewer's intent. The viewer is built from that intent so it
        // receives the same extras.
        Intent viewerIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenImageViewActivity.class.getName(), viewerIntent.getComponent().getClassName());
        final Activity viewer = Robolectric.buildActivity(FullScreenImageViewActivity.class, viewerIntent).setup().get();
        // A photo with no likes shows a blank count, not "0".
        assertEquals("", text(viewer.getWindow().getDecorView(), R.id.tvLikeCount));

        viewer.findViewById(R.id.llLikeBtn).performClick();
        waitFor("one like", () -> text(viewer.getWindow().getDecorView(), R.id.tvLikeCount).equals("1"));
        // the stored photo carries the new count, for the album grid
        waitFor("stored like", () -> manager.getDbHelper().getDao(Photo.class).queryForEq("description", "Garden").get(0).getLikes() == 1);
        // A second tap on the same button takes the like back, so the count goes from "1" back to
        // blank.
        viewer.findViewById(R.id.llLikeBtn).performClick();
        waitFor("like taken back", () -> text(viewer.getWindow().getDecorView(), R.id.tvLikeCount).equals(""));
    }

    @Test
    public void newsFeedShowsFriendsPostsTakesALikeAndTheCheckerCountsNewerPosts() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        NewsFeedFragment news = openScreen(main, ScreenManager.ScreenType.NEWS_FEED, NewsFeedFragment.class);
        final RecyclerView feed = (RecyclerView) news.getView().findViewById(R.id.newsList);
        // Both posts must be present so that the like below and the checker's baseline refer to a
        // loaded feed.
        waitFor("the feed", () -> row(feed, R.id.tvBody, "Back from the mountains!") != null
                && row(feed, R.id.tvBody, "New job starts Monday.") != null);

        row(feed, R.id.tvBody, "Back from the mountains!").findViewById(R.id.llLikeBtn).performClick();
        // The count shown on the tapped row goes from blank to "1".
        waitFor("the like shown", () -> text(row(feed, R.id.tvBody, "Back from the mountains!"), R.id.tvLikeCount).equals("1"));

        // polling for the "new posts" badge: one post is newer than Pavel's, the last one seen
        final AtomicInteger newer = new AtomicInteger(-1);
        NewsUpdatesChecker checker = new NewsUpdatesChecker();
        // The count callback writes into newer, which starts at -1 so that "no count yet" can be
        // told apart from a count of 0. idle lets init's setup finish before start.
        checker.init(newer::set, app);
        idle();
        // newsIdOf reads the stored news items, so the feed must already have been saved before
        // this call.
        checker.start(newsIdOf("New job starts Monday."));
        // Moving the main looper's clock forward fifteen seconds lets the checker's timed poll run
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor("the checker's count", () -> newer.get() != -1);
        assertEquals(1, newer.get());
        // destroy stops the polling so it cannot fire after this test.
        checker.destroy();

        // a post tapped after the checks saved the feed opens with its content
        row(feed, R.id.tvBody, "New job starts Monday.").performClick();
        View post = waitForFragment(main, WallPostScreen.class).getView();
        waitFor("the post's text", () -> "New job starts Monday.".equals(text(post, R.id.tvBody)));
    }

    @Test
    public void anAudioTrackOfAPostInTheFeedOpensThePlayerOnTheServedTrack() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        NewsFeedFragment news = openScreen(main, ScreenManager.ScreenType.NEWS_FEED, NewsFeedFragment.class);
        final RecyclerView feed = (RecyclerView) news.getView().findViewById(R.id.newsList);
        final View[] track = new View[1];
        waitFor("the post's second track", () -> row(feed, R.id.tvBody, "Back from the mountains!") != null
                && (track[0] = textView(row(feed, R.id.tvBody, "Back from the mountains!"), "Olga Smirnova - River song")) != null);
        View item = track[0];
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), opened.getComponent().getClassName());
        ArrayList<Audio> audios = opened.getParcelableArrayListExtra("audios");
        // Both of the post's tracks are passed to the player, and position 1 names the second one,
        // the track that was tapped.
        assertEquals(2, audios.size());
        assertEquals(1, opened.getIntExtra("position", -1));
        // the track's address serves the silent audio file; Robolectric's player is told its length
        String url = audios.get(1).getAudioUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The served URL must answer 200 with an audio content type before the player is built on
        // it.
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType(), connection.getContentType().startsWith("audio/"));
        connection.disconnect();
        // The shadow player needs media info for this source; 1000 and 0 give it a duration in
        // milliseconds and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity player = Robolectric.buildActivity(AudioPlayerActivity.class, opened).setup().get();
        // The title shown must be the one at the passed position.
        assertEquals("Olga Smirnova - River song", text(player.getWindow().getDecorView(), R.id.songTitle));
    }

    @Test
    public void wallPostShowsItsCommentsTakesANewOneAndALike() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        NewsFeedFragment news = openScreen(main, ScreenManager.ScreenType.NEWS_FEED, NewsFeedFragment.class);
        final RecyclerView feed = (RecyclerView) news.getView().findViewById(R.id.newsList);
        waitFor("the feed", () -> row(feed, R.id.tvBody, "Back from the mountains!") != null);
        row(feed, R.id.tvBody, "Back from the mountains!").findViewById(R.id.llCommBtn).performClick();

        WallPostScreen post = waitForFragment(main, WallPostScreen.class);
        final View screen = post.getView();
        // The body comes from the feed item, so it shows at once. The comments load later and are
        // waited on.
        assertEquals("Back from the mountains!", text(screen, R.id.tvBody));
        final ListView comments = (ListView) screen.findViewById(R.id.lvComments);
        waitFor("Pavel's comment", () -> commentBodies(comments).equals(Arrays.asList("Looks great")));

        // Ivan writes a comment in the message bar
        waitFor("the message bar", () -> main.findViewById(R.id.etMessageSend) != null);
        ((EditText) main.findViewById(R.id.etMessageSend)).setText("Beautiful view");
        main.findViewById(R.id.ivSend).performClick();
        waitFor("the comment shown", () -> commentBodies(comments).equals(Arrays.asList("Looks great", "Beautiful view")));
        final Comment sent = (Comment) comments.getAdapter().getItem(1);
        // A new comment is shown first with a local id that starts with NO_ID_. The wait ends when
        // the network's id has replaced it.
        waitFor("the comment's id from the network", () -> !sent.getCid().startsWith("NO_ID_"));

        screen.findViewById(R.id.llLikeBtn).performClick();
        waitFor("the like shown", () -> text(screen, R.id.tvLikeCount).equals("1"));

        // the network holds both: a fresh read of the post's comments
        String objectId = sent.getObjectId();
        // This fresh read bypasses the screen. A total of 2 means the network holds both the
        // served comment and the one just sent.
        Answer<CommentsResult> stored = call(new CommentsGetRequest(objectId, 0, 0, vkAccount()));
        assertEquals(2, stored.result.getTotalCount());
    }

    @Test
    public void eventsListABirthdayAndAFriendRequestThatIsAccepted() throws Exception {
        // Pavel, Ivan's friend, has his birthday in three days
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.DAY_OF_MONTH, 3);
        // The served user 302's birthDay is set to three days from today, so the test does not
        // depend on the date it runs. Calendar months start at 0, so 1 is added, and month and day
        // are padded to two digits.
        vkUser("302").addProperty("birthDay", String.format(Locale.US, "1988-%02d-%02d",
                birthday.get(Calendar.MONTH) + 1, birthday.get(Calendar.DAY_OF_MONTH)));
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        EventsFragment events = openScreen(main, ScreenManager.ScreenType.EVENTS, EventsFragment.class);
        final RecyclerView list = (RecyclerView) events.getView().findViewById(R.id.list);
        waitFor("Maria's request and Pavel's birthday", () -> row(list, R.id.tvName, "Maria Volkova") != null
                && row(list, R.id.tvName, "Pavel Orlov") != null);
        // Exactly two events: the friend request and the birthday.
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, R.id.tvName, "Maria Volkova").findViewById(R.id.tvAccept).performClick();
        waitFor("the request gone", () -> row(list, R.id.tvName, "Maria Volkova") == null);
        // Accepting removes only the request row. The birthday row stays.
        assertEquals(1, list.getAdapter().getItemCount());

        // Maria is now Ivan's friend on the network, with no request left
        Answer<FriendsResult> friends = call(new FriendsRequest(3, app));
        List<String> ids = new ArrayList<>();
        for (User user : friends.result.getFriendsList()) {
            ids.add(user.getUid());
        }
        // The ids are printed in the failure message so a missing 303 shows which friends did come
        // back.
        assertTrue(ids.toString(), ids.contains("303"));
        // After the accept, the network has no friend request left.
        assertEquals(0, call(new FriendRequestsRequest(3, 20L, 0L, app)).result.getEventList().size());
    }

    @Test
    public void aFriendRequestWithNoBirthdayComingShowsWithoutTheEmptyText() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        EventsFragment events = openScreen(main, ScreenManager.ScreenType.EVENTS, EventsFragment.class);
        final RecyclerView list = (RecyclerView) events.getView().findViewById(R.id.list);
        final SwipeRefreshLayout spinner = (SwipeRefreshLayout) events.getView().findViewById(R.id.swipe_container);
        // The test also waits for the spinner to stop, so every answer has arrived before the
        // empty text is checked.
        waitFor("Maria's request, all answers in", () -> row(list, R.id.tvName, "Maria Volkova") != null && !spinner.isRefreshing());
        // A listed request keeps the empty text hidden, even though no birthday is coming.
        assertEquals(View.GONE, events.getView().findViewById(R.id.llEmptyText).getVisibility());
    }

    @Test
    public void aRequestAcceptedOnTheProfileThatIsLeftAtOnceStillMakesAFriend() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        openMariasRequest(main);
        // Accepting from the profile's menu and pressing back at once checks that leaving the
        // screen does not cancel the request.
        shadowOf(main).clickMenuItem(R.id.action_add);
        main.onBackPressed();
        // The network's friend list is polled until uid 303 appears in it.
        waitFor("Maria a friend", () -> {
            for (User user : call(new FriendsRequest(3, app)).result.getFriendsList()) {
                if (user.getUid().equals("303")) return true;
            }
            return false;
        });
        // This runs the work still queued on the main looper, so anything started by the screen
        // that was left finishes within this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFriendsOfAProfileWithNoneEndTheirSpinnerOnTheEmptyText() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        // The FRIENDS action opens the profile's friend list. This user has no friends on the
        // network.
        openMariasRequest(main).onActionClicked(ProfileListAdapter.ActionType.FRIENDS);
        final View friends = waitForFragment(main, UserFriendsFragment.class).getView();
        waitFor("the spinner stopped", () -> !((SwipeRefreshLayout) friends.findViewById(R.id.swipe_container)).isRefreshing());
        // Once the spinner has stopped, the empty text must be visible.
        assertEquals(View.VISIBLE, friends.findViewById(R.id.llEmptyText).getVisibility());
    }

    /** Maria's friend request on the events screen, tapped open in her profile. */
    private ProfileFragment openMariasRequest(MainActivity main) {
        EventsFragment events = openScreen(main, ScreenManager.ScreenType.EVENTS, EventsFragment.class);
        final RecyclerView list = (RecyclerView) events.getView().findViewById(R.id.list);
        // The events screen loads the request asynchronously, so the row is polled for before it
        // is tapped.
        waitFor("Maria's request", () -> row(list, R.id.tvName, "Maria Volkova") != null);
        row(list, R.id.tvName, "Maria Volkova").performClick();
        return waitForFragment(main, ProfileFragment.class);
    }

    /** A VK user in the networks' starting data. */
    private JsonObject vkUser(String id) {
        // This searches networkData for the network with netId 3 and then for the user with this
        // id. The returned object is part of that tree, so changing it changes the starting data.
        for (JsonElement net : networkData.getAsJsonArray("networks")) {
            if (net.getAsJsonObject().get("netId").getAsInt() == 3) {
                for (JsonElement user : net.getAsJsonObject().getAsJsonArray("users")) {
                    if (user.getAsJsonObject().get("id").getAsString().equals(id)) {
                        return user.getAsJsonObject();
                    }
                }
            }
        }
        // If no user matches, the test fails here at once instead of later on a null.
        throw new AssertionError("no VK user " + id);
    }

    /** The text view under root that shows the text, or null. */
    private static View textView(View root, String text) {
        // The search is depth-first: the root is checked before its children, and the first match
        // in child order is returned.
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).equals(text)) return root;
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = textView(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> commentBodies(ListView list) {
        List<String> bodies = new ArrayList<>();
        // A list that has no adapter yet gives an empty list, so a wait on it keeps polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            bodies.add(((Comment) list.getAdapter().getItem(i)).getBody());
        }
        return bodies;
    }

    /** The stored news item (nid) of the post with this text. */
    private String newsIdOf(String body) throws Exception {
        // Items are matched on their wall post's body, and the first stored item with that body is
        // the one returned.
        for (News item : manager.getDbHelper().getDao(News.class).queryForAll()) {
            if (body.equals(item.getWallPost().getBody())) {
                return item.getNid();
            }
        }
        // If no stored item has this body, the feed was not saved, and the test fails here.
        throw new AssertionError("no news item " + body);
    }
}
