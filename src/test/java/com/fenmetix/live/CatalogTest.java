/*
 * Robolectric tests of LiveActivity's channel grid on a phone-sized screen, run against
 * TestBackend after pairing the application with it. Each test starts once the grid shows
 * "Noticias 24", and later checks wait through Screen.await rather than asserting at once, because
 * loading finishes after the triggering click. Tests that edit TestBackend's data rely on tearDown
 * to put it back so the next test starts from the same catalogue.
 */
package com.fenmetix.live;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp")
public class CatalogTest {
    private LiveActivity activity;
    private View root;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        TestBackend.pair(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // The grid is looked up only after the first title appears, so the adapter already holds
        // the first page.
        Screen.await(() -> Screen.texts(root).contains("Noticias 24"));
        grid = Screen.find(root, RecyclerView.class, null);
    }

    @After
    public void tearDown() {
        TestBackend.restoreData();
    }

    private void loadMore() {
        // The load_more button is searched for only after scrolling to the last adapter position,
        // and is waited for before the click.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        Screen.await(() -> Screen.find(root, Button.class, activity.getString(R.string.load_more)) != null);
        Screen.find(root, Button.class, activity.getString(R.string.load_more)).performClick();
    }

    @Test
    public void gridPagesCardsThroughLoadMore() {
        // The first page gives 37 items, counted as 36 + 1; each load adds 36 until the third load
        // stops at 83, ten more than 73.
        assertEquals(36 + 1, grid.getAdapter().getItemCount());
        assertTrue(Screen.texts(root).containsAll(Arrays.asList("Noticias · General", "EP", "Estreno Premium")));
        loadMore();
        Screen.await(() -> grid.getAdapter().getItemCount() == 72 + 1);
        loadMore();
        Screen.await(() -> grid.getAdapter().getItemCount() == 83);
    }

    @Test
    public void searchAndCategoryNarrowTheGrid() {
        Screen.find(root, Button.class, activity.getString(R.string.search)).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        // The spaces around "club" are typed on purpose; the label asserted below uses "club", so
        // the term is shown trimmed.
        Screen.find(search.getWindow().getDecorView(), EditText.class, null).setText(" club ");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.await(() -> grid.getAdapter().getItemCount() == 1 && Screen.texts(root).contains("Kids Club"));
        assertTrue(Screen.texts(root).contains(activity.getString(R.string.search_term, "club")));

        Screen.find(root, Button.class, activity.getString(R.string.search_term, "club")).performClick();
        // The neutral button of the dialog opened from the search-term button must bring the grid
        // back to its unfiltered 37 items.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.await(() -> grid.getAdapter().getItemCount() == 37);

        Screen.find(root, Button.class, activity.getString(R.string.categories)).performClick();
        ShadowAlertDialog categories = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is found by its label rather than a fixed index, because the category order
        // comes from the backend.
        int sports = Arrays.asList(categories.getItems()).indexOf("Deportes");
        categories.clickOnItem(sports);
        Screen.await(() -> grid.getAdapter().getItemCount() == 9 && Screen.texts(root).contains("Deportes Uno HD"));
        assertTrue(Screen.texts(root).contains("Deportes"));
    }

    @Test
    public void changedRevisionReloadsTheFirstPage() {
        // After the rename the test expects the next load to return to the first page, 37 items
        // with the new title, instead of appending a second page.
        TestBackend.editData(data -> data.replace("\"Noticias 24\"", "\"Noticias 24 Horas\""));
        loadMore();
        grid.scrollToPosition(0);
        Screen.await(() -> Screen.texts(root).contains("Noticias 24 Horas"));
        assertEquals(37, grid.getAdapter().getItemCount());
    }

    @Test
    public void failedPageOffersRetry() {
        // "{" is not valid JSON, so the next page request fails and the catalogue error text
        // appears.
        TestBackend.editData(data -> "{");
        loadMore();
        Screen.await(() -> Screen.texts(root).contains(activity.getString(R.string.catalog_error)));
        TestBackend.restoreData();
        Screen.find(root, Button.class, activity.getString(R.string.retry)).performClick();
        // After restoring the data, retry must append the second page, bringing the first page's
        // 37 items to 73.
        Screen.await(() -> grid.getAdapter().getItemCount() == 73);
    }
}
