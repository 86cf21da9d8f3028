/*
 * Shows a music catalog fetched from a remote API, one page at a time, with a text search and
 * artist and genre filters, and can switch to a YouTube music search whose results fill the same
 * list. Network calls run on a small thread pool, and their results are posted back to the UI
 * thread. Each load stamps a generation number, and any result whose number is no longer current,
 * or that arrives after onStop or while finishing, is dropped. Facets are fetched on first use and
 * cached, and the query, filters, page and YouTube mode survive recreation through the saved
 * bundle. onStart reloads whichever mode is active, and authorization failures close the screen.
 */
package com.fenmetix.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmetix.tv.images.ChannelLogoLoader;
import com.fenmetix.tv.remote.DeviceCredentialStore;
import com.fenmetix.tv.remote.RemoteApiClient;
import com.fenmetix.tv.remote.RemoteApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Music directory with search and artist/genre filters, plus YouTube music search.
 */
public final class MusicActivity extends Activity {
    /**
     * Number of tracks asked for per request; passed to getMusic together with the page number.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * Two threads let a page or YouTube load and a facet fetch run at the same time; onDestroy
     * stops them with shutdownNow, which interrupts tasks still running.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2);
    private final RemoteApiClient api = new RemoteApiClient(BuildConfig.API_URL);

    private DeviceCredentialStore credentials;
    private ChannelLogoLoader thumbnails;
    private LiveViews views;
    private RecyclerView list;
    private MusicAdapter adapter;
    private TextView status;
    private Button retry;
    private LinearLayout pagination;
    private Button previous;
    private Button next;
    private LinearLayout catalogControls;
    private Button search;
    private Button artistFilter;
    private Button genreFilter;
    private Button youtubeSearch;
    private Button catalog;
    /**
     * Shared by catalog pages and YouTube searches, so starting either kind of load cancels
     * whichever request was still running.
     */
    private Future<?> pageRequest;
    /**
     * Non-null only while a facet fetch is in flight; chooseFacet uses it to ignore repeated taps.
     */
    private Future<?> facetsRequest;

    /**
     * page is the last page actually shown, while requestedPage is the target of the latest load
     * and is what retry asks for again after a failure.
     */
    private int page = 1;
    private int requestedPage = 1;
    /**
     * Bumped by every catalog or YouTube load and by onStop; a callback compares its captured
     * value with this field to tell whether it is stale.
     */
    private int requestGeneration;
    private int facetGeneration;
    /**
     * An empty string means no search text or no filter for that field.
     */
    private String query = "";
    private String artist = "";
    private String genre = "";
    /**
     * Null until the first successful fetch, then reused for every later facet dialog.
     */
    private RemoteApiClient.MusicFacets facets;
    /**
     * True between onStart and onStop; current() and the facet callbacks drop results while it is
     * false.
     */
    private boolean visible;

    private boolean youtubeMode;
    private String youtubeQuery = "";
    /**
     * Set once a YouTube search ends, whether it succeeded or failed, so onStart keeps the shown
     * outcome instead of searching again. It is not saved, so a recreated screen repeats the
     * search.
     */
    private boolean youtubeFinished;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) {
            query = saved.getString("query", "");
            artist = saved.getString("artist", "");
            genre = saved.getString("genre", "");
            page = saved.getInt("page", 1);
            youtubeQuery = saved.getString("youtubeQuery", "");
            // YouTube mode is only restored when the saved query has at least 2 characters, the
            // same minimum submitSearch enforces, so a restored mode always has a query it can
            // send.
            youtubeMode = saved.getBoolean("youtubeMode") && youtubeQuery.length() >= 2;
        }
        credentials = new DeviceCredentialStore(this);
        thumbnails = new ChannelLogoLoader(this);
        views = new LiveViews(this);

        UiModeManager modes = getSystemService(UiModeManager.class);
        // On a television the content gets wider insets, and the initial focus goes to a search
        // button so a D-pad has a starting point.
        boolean tv = modes != null && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        LinearLayout root = views.column();
        root.setBackgroundColor(0xFF101211);
        views.keepContentInBounds(root, tv ? 32 : 20, tv ? 18 : 12);

        LinearLayout header = views.row();
        Button back = views.button(R.string.music_back, false);
        back.setOnClickListener(value -> finish());
        header.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = views.text(getString(R.string.music_title), 30, 0xFFF4F6EF, true);
        // Accessibility headings need API 28 (P) or later, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.setMarginStart(views.dp(14));
        header.addView(title, titleParams);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        catalogControls = views.row();
        search = filterButton(R.string.music_search);
        artistFilter = filterButton(R.string.music_artists);
        genreFilter = filterButton(R.string.music_genres);
        search.setOnClickListener(value -> showSearch(false));
        artistFilter.setOnClickListener(value -> chooseFacet(true));
        genreFilter.setOnClickListener(value -> chooseFacet(false));
        catalogControls.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addNeighbor(catalogControls, artistFilter);
        addNeighbor(catalogControls, genreFilter);
        root.addView(catalogControls, withSpacing(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 12));

        LinearLayout youtubeControls = views.row();
        youtubeSearch = views.button(R.string.music_search_youtube, false);
        youtubeSearch.setOnClickListener(value -> showSearch(true));
        youtubeControls.addView(youtubeSearch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        catalog = views.button(R.string.music_youtube_catalog, false);
        // Leaves YouTube mode and reloads the catalog at the last shown page, keeping the catalog
        // query and filters.
        catalog.setOnClickListener(value -> {
            youtubeMode = false;
            renderFilters();
            loadPage(page);
            search.requestFocus();
        });
        addNeighbor(youtubeControls, catalog);
        root.addView(youtubeControls, withSpacing(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8));

        status = views.text("", 15, 0xFFAEB5AA, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status, withSpacing(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10));

        retry = views.button(R.string.retry, false);
        retry.setVisibility(View.GONE);
        // Retries the mode that failed. In catalog mode it retries requestedPage, which differs
        // from page when the failed load was a page change.
        retry.setOnClickListener(value -> {
            if (youtubeMode) loadYouTube();
            else loadPage(requestedPage);
        });
        root.addView(retry, withSpacing(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8));

        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // With no item animator, the full remove-and-insert done by MusicAdapter.replace appears
        // at once instead of animating.
        list.setItemAnimator(null);
        adapter = new MusicAdapter();
        list.setAdapter(adapter);
        root.addView(list, withSpacing(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1, 8));

        pagination = views.row();
        previous = views.button(R.string.music_previous, false);
        next = views.button(R.string.music_next, false);
        // loadPage ignores targets below 1, and previous is also disabled on page 1, so page 0 is
        // never requested.
        previous.setOnClickListener(value -> loadPage(this.page - 1));
        next.setOnClickListener(value -> loadPage(this.page + 1));
        pagination.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addNeighbor(pagination, next);
        pagination.setVisibility(View.GONE);
        root.addView(pagination, withSpacing(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8));

        setContentView(root);
        renderFilters();
        // Focuses the search button of the mode being shown, catalog or YouTube.
        if (tv) (youtubeMode ? youtubeSearch : search).requestFocus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marked visible before loading so current() accepts the responses to these loads.
        visible = true;
        if (youtubeMode) {
            if (!youtubeFinished) loadYouTube();
        } else loadPage(page);
    }

    @Override
    protected void onStop() {
        // Bumping both generations makes late callbacks ignore their results even if cancel does
        // not stop the network call. The filter buttons are re-enabled here because a dropped
        // facet callback never reaches finishFacetRequest.
        visible = false;
        requestGeneration++;
        facetGeneration++;
        if (pageRequest != null) pageRequest.cancel(true);
        if (facetsRequest != null) facetsRequest.cancel(true);
        facetsRequest = null;
        artistFilter.setEnabled(true);
        genreFilter.setEnabled(true);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match those read back in onCreate.
        outState.putString("query", query);
        outState.putString("artist", artist);
        outState.putString("genre", genre);
        outState.putInt("page", page);
        outState.putString("youtubeQuery", youtubeQuery);
        outState.putBoolean("youtubeMode", youtubeMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Stops the worker threads before closing the thumbnail loader.
        network.shutdownNow();
        thumbnails.close();
        super.onDestroy();
    }

    /**
     * Builds weighted LinearLayout params with a top margin given in dp.
     */
    private LinearLayout.LayoutParams withSpacing(int width, int height, float weight, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, weight);
        params.topMargin = views.dp(top);
        return params;
    }

    /**
     * Adds the button as an equal-weight share of the row, with a 7 dp start margin separating it
     * from the button before it.
     */
    private void addNeighbor(LinearLayout row, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(views.dp(7));
        row.addView(button, params);
    }

    /**
     * Single-line, end-ellipsized text keeps a long query or filter value from making the row
     * taller.
     */
    private Button filterButton(int text) {
        Button button = views.button(text, false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        return button;
    }

    /**
     * Shows the catalog controls or the catalog button depending on the mode. Labels show the
     * current query and filter values, and the content descriptions say which filter is selected.
     */
    private void renderFilters() {
        catalogControls.setVisibility(youtubeMode ? View.GONE : View.VISIBLE);
        catalog.setVisibility(youtubeMode ? View.VISIBLE : View.GONE);
        search.setText(query.isEmpty() ? getString(R.string.music_search) : getString(R.string.search_term, query));
        artistFilter.setText(artist.isEmpty() ? getString(R.string.music_artists) : artist);
        genreFilter.setText(genre.isEmpty() ? getString(R.string.music_genres) : genre);
        artistFilter.setContentDescription(artist.isEmpty() ? getString(R.string.music_artists)
                : getString(R.string.music_artist_selected, artist));
        genreFilter.setContentDescription(genre.isEmpty() ? getString(R.string.music_genres)
                : getString(R.string.music_genre_selected, genre));
    }

    /**
     * One dialog serves both searches. The positive button gets a null listener here and is
     * overridden after show(), because getButton returns null before the dialog is shown; the
     * override keeps the dialog open when validation fails.
     */
    private void showSearch(boolean youtube) {
        int title = youtube ? R.string.music_search_youtube : R.string.music_search;
        EditText input = new EditText(this);
        // Search text is capped at 200 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(youtube ? R.string.music_youtube_search_hint : R.string.music_search_hint);
        input.setText(youtube ? youtubeQuery : query);
        input.setSelection(input.length());
        FrameLayout frame = new FrameLayout(this);
        frame.setPaddingRelative(views.dp(20), 0, views.dp(20), 0);
        frame.addView(input);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title).setView(frame).setPositiveButton(title, null)
                .setNegativeButton(R.string.close, null);
        // Clear exists only for the catalog search; it empties the query and reloads from page 1.
        if (!youtube) builder.setNeutralButton(R.string.clear, (dialog, which) -> setQuery(""));
        AlertDialog dialog = builder.create();
        Runnable submit = () -> submitSearch(input, dialog, youtube);
        // The keyboard's search action submits the same way as the positive button; other actions
        // are left to the default handling.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            submit.run();
            return true;
        });
        input.requestFocus();
        // Opens the keyboard at once so typing can start without tapping the field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(value -> submit.run());
    }

    /**
     * Trims the input before use. A YouTube query shorter than 2 characters shows an error and
     * keeps the dialog open; for example, "  a " trims to "a" and is rejected. A catalog query of
     * any length is accepted, and an empty one clears the search.
     */
    private void submitSearch(EditText input, AlertDialog dialog, boolean youtube) {
        String value = input.getText().toString().trim();
        if (youtube && value.length() < 2) {
            input.setError(getString(R.string.music_youtube_query_short));
            return;
        }
        dialog.dismiss();
        if (youtube) {
            youtubeQuery = value;
            loadYouTube();
        } else setQuery(value);
    }

    /**
     * Starts again at page 1 because the old page number may not exist for the new query.
     */
    private void setQuery(String value) {
        query = value;
        renderFilters();
        loadPage(1);
    }

    /**
     * Uses cached facets right away. While a fetch is running, further taps do nothing. Otherwise
     * both filter buttons are disabled and a fetch starts, and its result opens the dialog for
     * whichever filter was tapped.
     */
    private void chooseFacet(boolean artistFacet) {
        if (facets != null) {
            showFacetDialog(artistFacet);
            return;
        }
        if (facetsRequest != null) return;
        artistFilter.setEnabled(false);
        genreFilter.setEnabled(false);
        int generation = ++facetGeneration;
        facetsRequest = network.submit(() -> {
            try {
                RemoteApiClient.MusicFacets loaded = api.getMusicFacets(token());
                runOnUiThread(() -> {
                    // Skipped when the screen stopped, the fetch was superseded, or the activity
                    // is finishing; onStop and loadYouTube re-enable the buttons in those cases.
                    if (!visible || generation != facetGeneration || isFinishing()) return;
                    facets = loaded;
                    finishFacetRequest();
                    showFacetDialog(artistFacet);
                });
            } catch (IOException error) {
                runOnUiThread(() -> {
                    if (!visible || generation != facetGeneration || isFinishing()) return;
                    finishFacetRequest();
                    // Authorization failures close the screen, and other errors show a message.
                    // facets stays null, so the next tap tries again.
                    if (isAccessError(error)) finish();
                    else new AlertDialog.Builder(this)
                            .setMessage(R.string.music_filters_error)
                            .setPositiveButton(R.string.close, null).show();
                });
            }
        });
    }

    private void finishFacetRequest() {
        facetsRequest = null;
        artistFilter.setEnabled(true);
        genreFilter.setEnabled(true);
    }

    private void showFacetDialog(boolean artistFacet) {
        // Needs facets to be loaded; chooseFacet calls it only after they are.
        List<String> values = artistFacet ? facets.artists : facets.genres;
        List<String> labels = new ArrayList<>(values.size() + 1);
        labels.add(getString(artistFacet ? R.string.music_all_artists : R.string.music_all_genres));
        labels.addAll(values);
        // Row 0 is the "all" entry, so the index is shifted by one. A value not in the list,
        // including no filter, gives indexOf -1 and selects row 0. For example, with artists [A,
        // B] and artist "B", the selected row is 1 + 1 = 2.
        int selected = values.indexOf(artistFacet ? artist : genre) + 1;
        new AlertDialog.Builder(this)
                .setTitle(artistFacet ? R.string.music_artists : R.string.music_genres)
                .setSingleChoiceItems(labels.toArray(new String[0]), selected, (dialog, index) -> {
                    // Row 0 clears the filter; any other row maps back to values[index - 1].
                    String value = index == 0 ? "" : values.get(index - 1);
                    if (artistFacet) artist = value;
                    else genre = value;
                    renderFilters();
                    // A new filter can shrink the result set, so loading restarts at page 1.
                    loadPage(1);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * With no stored credentials it throws a RemoteApiException with status 401, so callers handle
     * it in the same IOException path as a refusal from the server.
     */
    private String token() throws IOException {
        DeviceCredentialStore.Credentials saved = credentials.read();
        if (saved == null) throw new RemoteApiException(401, "device_not_linked", getString(R.string.play_access));
        return saved.token;
    }

    /**
     * Only a RemoteApiException that reports an authorization failure counts; network errors do
     * not.
     */
    private static boolean isAccessError(IOException error) {
        return error instanceof RemoteApiException
                && ((RemoteApiException) error).isAuthorizationFailure();
    }

    /**
     * Rejects targets below 1 and cancels any earlier request. The query and filters are copied
     * into locals so later edits cannot change what this request sends. The list becomes INVISIBLE
     * rather than GONE, so it keeps its space while loading.
     */
    private void loadPage(int target) {
        if (target < 1) return;
        if (pageRequest != null) pageRequest.cancel(true);
        requestedPage = target;
        int generation = ++requestGeneration;
        String searchQuery = query;
        String selectedArtist = artist;
        String selectedGenre = genre;
        status.setText(R.string.music_loading);
        retry.setVisibility(View.GONE);
        pagination.setVisibility(View.GONE);
        list.setVisibility(View.INVISIBLE);
        pageRequest = network.submit(() -> {
            try {
                RemoteApiClient.MusicPage result = api.getMusic(token(), target, PAGE_SIZE,
                        searchQuery, selectedArtist, selectedGenre);
                runOnUiThread(() -> {
                    // Drops the result if a newer load started or the screen is stopped or
                    // finishing.
                    if (!current(generation)) return;
                    // A page past the end (e.g. after filters changed) falls back to the first page.
                    if (target > 1 && result.tracks.isEmpty()) {
                        loadPage(1);
                        return;
                    }
                    // page changes only after a successful load, so after a failure previous and
                    // next still step from the page being shown.
                    page = target;
                    List<MusicCard> cards = new ArrayList<>(result.tracks.size());
                    for (RemoteApiClient.MusicTrack track : result.tracks) {
                        cards.add(new MusicCard(track.videoId, track.title,
                                TextUtils.join(", ", track.artists), track.genre, track.thumbnailUrl));
                    }
                    showCards(cards);
                    // An empty message appears when the total across all pages is zero; otherwise
                    // the plural form counts that total, not only the rows on this page.
                    status.setText(result.total == 0 ? getString(R.string.music_empty)
                            : getResources().getQuantityString(R.plurals.music_count, result.total, result.total));
                    // The pager appears only when there is somewhere to go; on page 1 with hasNext
                    // false it stays hidden.
                    pagination.setVisibility(page > 1 || result.hasNext ? View.VISIBLE : View.GONE);
                    previous.setEnabled(page > 1);
                    next.setEnabled(result.hasNext);
                });
            } catch (IOException error) {
                runOnUiThread(() -> {
                    if (!current(generation)) return;
                    if (isAccessError(error)) {
                        // An access failure closes the screen instead of offering a retry.
                        finish();
                        return;
                    }
                    status.setText(R.string.music_load_error);
                    retry.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Cancels a running catalog load, and a facet fetch too, bumping its generation and
     * re-enabling the buttons because the filter controls are hidden in YouTube mode. It shares
     * requestGeneration with loadPage, so whichever load started last is the one whose result is
     * shown.
     */
    private void loadYouTube() {
        if (pageRequest != null) pageRequest.cancel(true);
        if (facetsRequest != null) {
            facetGeneration++;
            facetsRequest.cancel(true);
            finishFacetRequest();
        }
        youtubeMode = true;
        youtubeFinished = false;
        renderFilters();
        // Copied so a query changed while this search runs does not alter it.
        String searchQuery = youtubeQuery;
        int generation = ++requestGeneration;
        status.setText(R.string.music_youtube_loading);
        retry.setVisibility(View.GONE);
        pagination.setVisibility(View.GONE);
        list.setVisibility(View.INVISIBLE);
        pageRequest = network.submit(() -> {
            try {
                List<RemoteApiClient.YouTubeMusicVideo> videos = api.searchYouTubeMusic(token(), searchQuery);
                runOnUiThread(() -> {
                    if (!current(generation)) return;
                    // Marked finished on success and on failure alike, so onStart does not repeat
                    // the search either way.
                    youtubeFinished = true;
                    List<MusicCard> cards = new ArrayList<>(videos.size());
                    // Every YouTube result shows the same source label where catalog rows show a
                    // genre.
                    String category = getString(R.string.music_youtube_source);
                    for (RemoteApiClient.YouTubeMusicVideo video : videos) {
                        cards.add(new MusicCard(video.videoId, video.title, video.channelTitle,
                                category, video.thumbnailUrl));
                    }
                    showCards(cards);
                    status.setText(videos.isEmpty() ? getString(R.string.music_youtube_empty)
                            : getResources().getQuantityString(R.plurals.music_youtube_count,
                            videos.size(), videos.size()));
                });
            } catch (IOException error) {
                runOnUiThread(() -> {
                    if (!current(generation)) return;
                    youtubeFinished = true;
                    if (isAccessError(error)) {
                        finish();
                        return;
                    }
                    status.setText(youtubeSearchError(error));
                    retry.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * The "youtube_search_pending" code is checked before the status, so a 429 carrying that code
     * still shows the pending message. Any other 429 shows the rate-limit message, and all
     * remaining errors show the generic one.
     */
    private int youtubeSearchError(IOException error) {
        if (error instanceof RemoteApiException) {
            RemoteApiException failure = (RemoteApiException) error;
            if ("youtube_search_pending".equals(failure.code)) return R.string.music_youtube_search_pending;
            if (failure.status == 429) return R.string.music_youtube_search_limited;
        }
        return R.string.music_youtube_search_error;
    }

    /**
     * Clears the loader's bindings before the adapter swaps data, then shows the list scrolled
     * back to the top.
     */
    private void showCards(List<MusicCard> cards) {
        thumbnails.clearBindings();
        adapter.replace(cards);
        list.setVisibility(View.VISIBLE);
        list.scrollToPosition(0);
    }

    /**
     * A result applies only while visible, not finishing, and still the newest load.
     */
    private boolean current(int generation) {
        return visible && !isFinishing() && requestGeneration == generation;
    }

    /**
     * One row shape serves both sources. credit holds the joined artist names or the channel
     * title, and category holds the genre or the YouTube source label.
     */
    private static final class MusicCard {
        final String videoId;
        final String title;
        final String credit;
        final String category;
        final String thumbnailUrl;

        MusicCard(String videoId, String title, String credit, String category, String thumbnailUrl) {
            this.videoId = videoId; this.title = title; this.credit = credit;
            this.category = category; this.thumbnailUrl = thumbnailUrl;
        }
    }

    private final class MusicAdapter extends RecyclerView.Adapter<TrackHolder> {
        private List<MusicCard> tracks = Collections.emptyList();

        /**
         * The list is emptied before the removal is announced, so the item count already matches
         * it when the RecyclerView asks; then the new items are announced as inserted. Going from
         * 30 rows to 12 removes positions 0 to 29 and inserts 0 to 11.
         */
        void replace(List<MusicCard> value) {
            int removed = tracks.size();
            tracks = Collections.emptyList();
            if (removed > 0) notifyItemRangeRemoved(0, removed);
            tracks = value;
            if (!tracks.isEmpty()) notifyItemRangeInserted(0, tracks.size());
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder gets a fresh row, which TrackHolder fills with its child views.
            return new TrackHolder(views.row());
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The click listener opens playback with the video id, title and credit of the track
            // bound to this position.
            MusicCard track = tracks.get(position);
            holder.title.setText(track.title);
            holder.artists.setText(track.credit);
            holder.genre.setText(track.category);
            holder.itemView.setContentDescription(getString(R.string.music_track_description,
                    track.title, track.credit, track.category));
            holder.itemView.setOnClickListener(value -> startActivity(MusicPlaybackActivity.open(
                    MusicActivity.this, track.videoId, track.title, track.credit)));
            thumbnails.bind(holder.artwork, track.thumbnailUrl, holder.fallback);
        }

        @Override
        public void onViewRecycled(TrackHolder holder) {
            // Rebinds the image with an empty URL and drops the click listener before the holder
            // is reused, so a recycled row does not keep the old track's listener.
            thumbnails.bind(holder.artwork, "", holder.fallback);
            holder.itemView.setOnClickListener(null);
            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() { return tracks.size(); }
    }

    /**
     * The whole row takes focus and clicks, and blocks focus from its children so a D-pad moves
     * row by row. The artwork and labels are hidden from accessibility because the row's content
     * description already speaks the title, credit and category.
     */
    private final class TrackHolder extends RecyclerView.ViewHolder {
        final ImageView artwork;
        final TextView fallback;
        final TextView title;
        final TextView artists;
        final TextView genre;

        TrackHolder(LinearLayout row) {
            super(row);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = views.dp(8);
            row.setLayoutParams(params);
            row.setPadding(views.dp(10), views.dp(9), views.dp(10), views.dp(9));
            row.setBackground(views.directoryRow());
            row.setFocusable(true);
            row.setClickable(true);
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            FrameLayout art = new FrameLayout(MusicActivity.this);
            art.setBackground(views.rounded(0xFF242923, 7));
            art.setClipToOutline(true);
            art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // The note glyph is added first and the image second, so a loaded image is drawn over
            // the glyph and covers it.
            fallback = views.text("♫", 24, 0xFFDFFF00, true);
            fallback.setGravity(Gravity.CENTER);
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so both layers fill the 84 by 55 dp
            // artwork box.
            art.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
            artwork = new ImageView(MusicActivity.this);
            artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
            row.addView(art, new LinearLayout.LayoutParams(views.dp(84), views.dp(55)));

            LinearLayout labels = views.column();
            labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
            labelParams.setMarginStart(views.dp(12));
            row.addView(labels, labelParams);
            title = text(labels, 17, 0xFFF4F6EF, true);
            artists = text(labels, 14, 0xFFAEB5AA, false);
            genre = text(labels, 13, 0xFFDFFF00, false);
        }

        /**
         * Each label is single-line and ellipsized at the end, so long titles keep every row the
         * same height.
         */
        private TextView text(LinearLayout parent, int sp, int color, boolean bold) {
            TextView view = views.text("", sp, color, bold);
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
            parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
            return view;
        }
    }
}
