package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The audiobook player (page "ClubPlayerFragment" of the bookstore plugin, hosted by
 * ClubPlayerActivity): the album's title, the chapter playing with its position, play/pause, a
 * sleep timer and the chapter list. Its arguments are albumId, reqType, programId (or audioId) and isPlay.
 */
public class ClubPlayerFragment extends BaseFragment implements PluginRely.OnPlayStateChangedListener,
        PluginRely.ProxyAlarmClockCallback, View.OnClickListener, AdapterView.OnItemClickListener {

    private static final long SLEEP_TIME = 30 * 60 * 1000L;

    private int albumId;
    private int type;
    private int programId;
    private boolean autoPlay;
    private final List<ChapterBean> chapters = new ArrayList<ChapterBean>();
    private ArrayAdapter<String> adapter;
    private TextView titleView;
    private TextView chapterView;
    private TextView positionView;
    private TextView playView;
    private TextView sleepView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        albumId = args.getInt("albumId");
        type = args.getInt("reqType", PluginRely.BOOKTYPE_VOICE);
        programId = args.getInt("programId", Math.max(args.getInt("audioId"), 0)); // a web page's startVoicePlayer and the downloads name the chapter "audioId" (-1: none)
        autoPlay = args.getBoolean("isPlay", true);
        View root = inflater.inflate(R.layout.fragment_club_player, null);
        titleView = (TextView) root.findViewById(R.id.player_title);
        chapterView = (TextView) root.findViewById(R.id.player_chapter);
        positionView = (TextView) root.findViewById(R.id.player_position);
        playView = (TextView) root.findViewById(R.id.player_play);
        sleepView = (TextView) root.findViewById(R.id.player_sleep);
        playView.setOnClickListener(this);
        sleepView.setOnClickListener(this);
        ListView list = (ListView) root.findViewById(R.id.player_chapters);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        BookItem book = DBAdapter.getInstance().queryBookID(albumId, type);
        if (book != null && !android.text.TextUtils.isEmpty(book.mName)) {
            titleView.setText(book.mName);
        } else { // an album not on the shelf, or put there nameless by a download whose choice had no name: its details, from the server, name it
            PluginRely.loadBookInfo(type, albumId, programId, new PluginRely.OnLoadBookInfoListener() {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onFinish(int type, int bookId, String data) {
                    titleView.setText(com.alibaba.fastjson.JSON.parseObject(data).getString("name"));
                }
            });
        }
        PluginRely.addPlayStateCallback(this);
        PluginRely.addClockTimerCallback(this);
        // the album playing now lists its chapters at once; the server's list follows
        List<ChapterBean> playing = new ArrayList<ChapterBean>();
        List<ChapterBean> playlist = K12Rely.getPlayList();
        for (int i = 0; playlist != null && i < playlist.size(); i++) {
            ChapterBean bean = playlist.get(i);
            if (bean.mBookId == albumId) {
                playing.add(bean);
            }
        }
        if (!playing.isEmpty()) {
            showChapters(playing);
        }
        PluginRely.loadChapterList(type, albumId, -1, 0, new PluginRely.OnChapterLoadListener() {
            @Override
            public void onError(Exception e) {
                startPlay();
            }

            @Override
            public void onFinish(int type, int bookId, String data, List list) {
                PluginRely.setPlaylist(list, String.valueOf(titleView.getText()));
                showChapters(list);
            }
        }, 0);
        showState();
        return root;
    }

    private void showChapters(List<ChapterBean> list) {
        chapters.clear();
        chapters.addAll(list);
        adapter.clear();
        for (ChapterBean bean : chapters) {
            adapter.add(bean.mChapterName == null ? String.valueOf(bean.mChapterId) : bean.mChapterName);
            if (titleView.length() == 0 && bean.mBookName != null) {
                titleView.setText(bean.mBookName);
            }
        }
        showState();
        startPlay();
    }

    /** Opened to play: the chapter asked for, else the one last played, else the first. */
    private void startPlay() {
        if (!autoPlay) {
            return;
        }
        autoPlay = false;
        if (PluginRely.getPlayState(albumId) == PluginRely.PLAYING && (programId == 0 || PluginRely.getPlayState(albumId, programId) == PluginRely.PLAYING)) {
            return;
        }
        int chapterId = programId;
        ChapterBean last = VoicePlayManager.getInstance().findLastPlayedChapter(albumId);
        if (chapterId == 0 && last != null) {
            chapterId = last.mChapterId;
        }
        if (chapterId == 0 && !chapters.isEmpty()) {
            chapterId = chapters.get(0).mChapterId;
        }
        if (chapterId != 0) {
            PluginRely.play(albumId, chapterId, true, -1f, type, false);
        }
    }

    private void showState() {
        boolean playing = PluginRely.getPlayState(albumId) == PluginRely.PLAYING;
        playView.setText(playing ? R.string.voice_pause : R.string.voice_play);
        Bundle current = PluginRely.getCurPlayTaskerClub();
        if (current != null && current.getInt("mBookId") == albumId) {
            chapterView.setText(current.getString("mChapterName"));
            positionView.setText(time(current.getInt("mPosition")) + " / " + time(current.getInt("mDuration")));
        } else { // at rest: the chapter it was opened for
            for (ChapterBean bean : chapters) {
                if (bean.mChapterId == programId) {
                    chapterView.setText(bean.mChapterName);
                }
            }
        }
        long left = PluginRely.getClockingTime();
        sleepView.setText(PluginRely.isAlarmContinue() && left > 0
                ? getString(R.string.voice_sleep_left, time((int) left)) : getString(R.string.voice_sleep_off));
    }

    private static String time(int ms) {
        int s = Math.max(ms, 0) / 1000;
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    @Override
    public void onClick(View v) {
        if (v == playView) {
            Bundle current = PluginRely.getCurPlayTaskerClub();
            if (PluginRely.getPlayState(albumId) == PluginRely.PLAYING) {
                PluginRely.pause();
            } else if (current != null && current.getInt("mBookId") == albumId) {
                PluginRely.play(albumId, current.getInt("mChapterId"), true, -1f, type, false);
            } else {
                autoPlay = true;
                startPlay();
            }
        } else if (PluginRely.isAlarmContinue()) {
            PluginRely.cancelAlarmClock();
            showState();
        } else {
            PluginRely.startAlarmClock(SLEEP_TIME);
            showState();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PluginRely.play(albumId, chapters.get(position).mChapterId, true, 0f, type, false);
    }

    @Override
    public void onPlayPositionChanged(Bundle chapter, int pos) {
        showState();
    }

    @Override
    public void cancel(int courseId, int chapterId) {
        showState();
    }

    @Override
    public void loadPlayTasker(int courseId, int chapterId) {
    }

    @Override
    public void loadFeeTasker(Bundle chapter) {
    }

    @Override
    public void loadPlayTaskerFinish(Bundle chapter) {
    }

    @Override
    public void onMediaError(int courseId, int chapterId, Exception exception) {
        showState();
    }

    @Override
    public void onMediaParepared(Bundle chapter, int duration) {
        showState();
    }

    @Override
    public void onBufferingProgressChanged(Bundle chapter, int percent) {
    }

    @Override
    public void onPlayerStateChanged(Bundle chapter, int playerStatus) {
        showState();
    }

    @Override
    public void clockTimer(long value) {
        showState();
    }

    @Override
    public void clockTimerFinish() {
        showState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PluginRely.removePlayStateCallback(this);
        PluginRely.removeClockTimerCallback(this);
    }
}
