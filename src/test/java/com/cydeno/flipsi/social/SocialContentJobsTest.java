package com.cydeno.flipsi.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.objects.News;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.imageviewer.FullScreenImageViewActivity;
import com.cydeno.flipsi.ui.screen.AlbumFragment;
import com.cydeno.flipsi.ui.screen.AlbumsFragment;
import com.cydeno.flipsi.ui.screen.NewsFeedFragment;
import com.cydeno.flipsi.ui.news.NewsUpdatesChecker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Social content on VK: albums and photos (J19), news (J20), a wall post (J21), events (J22). */
public class SocialContentJobsTest extends SocialTestBase {

    @Test
    public void albumsOpenToPhotosAndAPhotoIsLikedInTheViewer() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        AlbumsFragment albums = openScreen(main, ScreenManager.ScreenType.ALBUMS, AlbumsFragment.class);
        final RecyclerView albumList = (RecyclerView) albums.getView().findViewById(R.id.list);
        waitFor("Ivan's album", () -> row(albumList, R.id.tvTitle, "Home") != null);

        row(albumList, R.id.tvTitle, "Home").performClick();
        AlbumFragment album = waitForFragment(main, AlbumFragment.class);
        final RecyclerView photoList = (RecyclerView) album.getView().findViewById(R.id.list);
        waitFor("the album's photo", () -> photoList.getChildCount() == 1);

        photoList.getChildAt(0).performClick();
        Intent viewerIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenImageViewActivity.class.getName(), viewerIntent.getComponent().getClassName());
        final Activity viewer = Robolectric.buildActivity(FullScreenImageViewActivity.class, viewerIntent).setup().get();
        assertEquals("", text(viewer.getWindow().getDecorView(), R.id.tvLikeCount));

        viewer.findViewById(R.id.llLikeBtn).performClick();
        waitFor("one like", () -> text(viewer.getWindow().getDecorView(), R.id.tvLikeCount).equals("1"));
        // the stored photo carries the new count, for the album grid
        waitFor("stored like", () -> manager.getDbHelper().getDao(Photo.class).queryForEq("pid", "photo12").get(0).getLikes() == 1);
        viewer.findViewById(R.id.llLikeBtn).performClick();
        waitFor("like taken back", () -> text(viewer.getWindow().getDecorView(), R.id.tvLikeCount).equals(""));
    }

    @Test
    public void newsFeedShowsFriendsPostsTakesALikeAndTheCheckerCountsNewerPosts() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        NewsFeedFragment news = openScreen(main, ScreenManager.ScreenType.NEWS_FEED, NewsFeedFragment.class);
        final RecyclerView feed = (RecyclerView) news.getView().findViewById(R.id.newsList);
        waitFor("the feed", () -> row(feed, R.id.tvBody, "Back from the mountains!") != null
                && row(feed, R.id.tvBody, "New job starts Monday.") != null);

        row(feed, R.id.tvBody, "Back from the mountains!").findViewById(R.id.llLikeBtn).performClick();
        waitFor("the like shown", () -> text(row(feed, R.id.tvBody, "Back from the mountains!"), R.id.tvLikeCount).equals("1"));

        // polling for the "new posts" badge: one post is newer than Pavel's, the last one seen
        final AtomicInteger newer = new AtomicInteger(-1);
        NewsUpdatesChecker checker = new NewsUpdatesChecker();
        checker.init(newer::set, app);
        idle();
        checker.start(newsIdOf("New job starts Monday."));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor("the checker's count", () -> newer.get() != -1);
        assertEquals(1, newer.get());
        checker.destroy();
    }

    /** The stored news item (nid) of the post with this text. */
    private String newsIdOf(String body) throws Exception {
        for (News item : manager.getDbHelper().getDao(News.class).queryForAll()) {
            if (body.equals(item.getWallPost().getBody())) {
                return item.getNid();
            }
        }
        throw new AssertionError("no news item " + body);
    }

    /** The shown row whose text view has the text, or null. */
    private static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(id) != null && text(child, id).equals(text)) {
                return child;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
