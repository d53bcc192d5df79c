/*
 * Runs a network diagnosis as a chain of five tasks: a DNS check, two host checks, and a content
 * check for each host. Each outcome is posted to the fragment through the application's main
 * handler. The tasks share three flags. reportEnabled records whether the DNS check produced a
 * result and decides what a host check must draw for the DNS line. firstRun is cleared by any
 * failed host or content check and is passed to showResult when the chain finishes. running marks
 * a run in progress. A failed host check cancels the content check that depends on it and removes
 * it from the chain.
 */
package app.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ScrollView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.read.edu.R;

import app.diagnose.BackgroundTask;
import app.diagnose.ContentCheckTask;
import app.diagnose.DiagnoseChain;
import app.diagnose.DiagnoseTask;
import app.diagnose.DnsCheckTask;
import app.diagnose.HostCheckTask;
import app.diagnose.result.ContentResult;
import app.diagnose.result.DnsResult;
import app.diagnose.result.HostCheckResult;
import app.support.ScreenshotUtil;

public class NetworkDiagnosePresenter extends FragmentPresenter<NetworkDiagnoseFragment> {

    public static final int TIMEOUT_MS = 1000;

    /**
     * DNS直接Ping结果，
     */
    public boolean reportEnabled = true;

    /**
     * 各项检测是否均通过
     */
    public boolean firstRun = true;

    /**
     * 耗时
     */
    public long elapsedTime = 0;
    /**
     * 是否正在执行
     */
    public boolean running;


    /**
     * The DNS check. Its callbacks set reportEnabled and the elapsed time, but only a successful
     * result draws anything.
     */
    public DnsCheckTask pingTask;
    /**
     * A host check whose resolved address is also shown on the k12 content check's status line.
     */
    public HostCheckTask k12Task;
    /**
     * A host check whose address is also shown on the txt content check's status line.
     */
    public HostCheckTask bookTask;
    public ContentCheckTask k12HtmlTask;
    public ContentCheckTask txtTask;
    /**
     * Created on the first startDiagnose and reused by later runs.
     */
    public DiagnoseChain chain;



    public NetworkDiagnosePresenter(NetworkDiagnoseFragment view) {
        super(view);
    }

    private void initPingCheck() {
        pingTask = new DnsCheckTask(new DiagnoseTask.Callback<DnsResult>() {
            @Override
            public void onError(DiagnoseException e) {
                // A DNS failure draws nothing itself. The k12 host check's error path reads this
                // flag and then draws the DNS line as abnormal.
                setReportEnabled(NetworkDiagnosePresenter.this, false);
                setElapsedTimeOf(NetworkDiagnosePresenter.this, e.getTime());
            }

            @Override
            public void onResult(final DnsResult dnsResult) {
                if (dnsResult != null) {
                    setReportEnabled(NetworkDiagnosePresenter.this, true);
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            setElapsedTimeOf(NetworkDiagnosePresenter.this, dnsResult.getTime());
                            if (isViewAttached()) {
                                getView().showDnsNormal(getElapsedTimeOf(NetworkDiagnosePresenter.this), dnsResult.getAddress());
                            }

                        }
                    });
                } else {
                    // A null result is treated like an error: reportEnabled is cleared and no time
                    // is recorded.
                    setReportEnabled(NetworkDiagnosePresenter.this, false);
                }
            }
        });
    }

    private void initK12Check() {
        k12Task = new HostCheckTask(new DiagnoseTask.Callback<HostCheckResult>() {
            @Override
            public void onError(final DiagnoseException diagnoseException) {
                // A failed host makes its content check pointless, so that task is cancelled and
                // removed from the chain before it runs.
                setFirstRun(NetworkDiagnosePresenter.this, false);
                getK12HtmlTask(NetworkDiagnosePresenter.this).cancel();
                getChain(NetworkDiagnosePresenter.this).remove(getK12HtmlTask(NetworkDiagnosePresenter.this));
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            // The DNS line is drawn abnormal only when the DNS check also failed.
                            // Otherwise it was already drawn normal.
                            if (!isReportEnabled(NetworkDiagnosePresenter.this)) {
                                getView().showDnsAbnormal(diagnoseException.getTime());
                            }
                            getView().showLinkResult(diagnoseException.getTime(), null, false);
                        }
                    }
                });
            }

            @Override
            public void onResult(final HostCheckResult checkResult) {
                if (checkResult != null) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                // This branch runs when the DNS check failed but the host
                                // resolved. The DNS line is then drawn normal with the stored
                                // elapsed time and this host's address.
                                if (!reportEnabled) {
                                    getView().showDnsNormal(getElapsedTimeOf(NetworkDiagnosePresenter.this), checkResult.getAddress());
                                }

                                getView().showLinkResult(checkResult.getTime(), checkResult.getAddress(), true);
                            }
                        }
                    });
                }
            }
        }, "k12.portal.example");
    }

    /**
     * The check passes only when the body, once trimmed, equals "ok" exactly, so " ok\n" passes
     * and "OK" fails. A null result is shown as failed with time 0. The address shown comes from
     * the k12 host check.
     */
    private void initK12HtmlCheck() {
        k12HtmlTask = new ContentCheckTask(new DiagnoseTask.Callback<ContentResult>() {
            @Override
            public void onError(final DiagnoseException diagnoseException) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // This flag is cleared even when the view has detached.
                        setFirstRun(NetworkDiagnosePresenter.this, false);
                        if (isViewAttached()) {
                            getView().showLinkStatus(diagnoseException.getTime(), getK12Task(NetworkDiagnosePresenter.this).getAddress(), false);
                        }
                    }
                });
            }

            @Override
            public void onResult(final ContentResult contentResult) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (contentResult != null) {
                                String txt = contentResult.getContent();
                                if (!TextUtils.isEmpty(txt) && TextUtils.equals(txt.trim(), "ok")) {
                                    getView().showLinkStatus(contentResult.getTime(), getK12Task(NetworkDiagnosePresenter.this).getAddress(), true);
                                } else {
                                    setFirstRun(NetworkDiagnosePresenter.this, false);
                                    getView().showLinkStatus(contentResult.getTime(), getK12Task(NetworkDiagnosePresenter.this).getAddress(), false);
                                }
                            } else {
                                setFirstRun(NetworkDiagnosePresenter.this, false);
                                getView().showLinkStatus(0, getK12Task(NetworkDiagnosePresenter.this).getAddress(), false);
                            }
                        }
                    }
                });

            }
        }, "https://k12.portal.example/book/network.html");
    }

    public boolean isRunning() {
        return running;
    }



    /**
     * Mirrors the k12 host check for the CDN line. On error it cancels and removes the txt content
     * check, and it never draws the DNS line.
     */
    private void initBookCheck() {
        bookTask = new HostCheckTask(new DiagnoseTask.Callback<HostCheckResult>() {
            @Override
            public void onError(final DiagnoseException diagnoseException) {
                setFirstRun(NetworkDiagnosePresenter.this, false);
                getTxtTask(NetworkDiagnosePresenter.this).cancel();
                getChain(NetworkDiagnosePresenter.this).remove(getTxtTask(NetworkDiagnosePresenter.this));
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().showCdnResult(diagnoseException.getTime(), null, false);
                        }
                    }

                });

            }

            @Override
            public void onResult(final HostCheckResult checkResult) {
                if (checkResult != null) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                getView().showCdnResult(checkResult.getTime(), checkResult.getAddress(), true);
                            }
                        }
                    });
                }
            }
        }, "cdn.books.example");
    }

    /**
     * Opens the system settings screen as a new task. A failure to start it is only logged, and
     * the hosting activity finishes in either case.
     */
    public void openNetSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getView().startActivity(intent);
        } catch (Exception e) {
            LOG.e("jumpToNetSetting fail::", e);
        }
        this.getView().getActivity().finish();
    }

    /**
     * The view is captured into a bitmap in onPrepare and written in doWork. A toast appears only
     * when the save returns false or null, so a successful save shows nothing.
     */
    public void saveScreenshot(final ScrollView contentView) {
        BackgroundTask<Boolean> task = new BackgroundTask<Boolean>() {
            Bitmap b;

            @Override
            public void onPrepare() throws Exception {
                b = ScreenshotUtil.captureView(contentView);
            }

            @Override
            public Boolean doWork() throws Exception {
                return ScreenshotUtil.saveBitmap(APP.getAppContext(), b);
            }

            @Override
            public void onDone(Boolean result, Exception e) throws Exception {
                if (result == null || !result) {
                    APP.showToast(APP.getString(R.string.diagnose_save_fail));
                }
            }
        };
        task.execute();
    }

    /**
     * The chain is reused if it already exists. The order of add sets the run order: DNS, the two
     * host checks, then the two content checks. That puts each host check ahead of the content
     * check it may remove. firstRun and reportEnabled are reset here, so each run starts from
     * their initial values.
     */
    public void startDiagnose() {
        setRunning(this, true);
        setFirstRun(this, true);
        setReportEnabled(this, true);
        // Each init replaces its task field with a new instance, so callbacks from an earlier run
        // stay bound to the old tasks.
        initPingCheck();
        initK12Check();
        initBookCheck();
        initK12HtmlCheck();
        initTxtCheck();
        if (chain == null) {
            chain = new DiagnoseChain();
        }
        // A new listener is set on every run. The five tasks are added again each time the reused
        // chain starts.
        chain.setListener(new NetworkDiagnoseListener()).add(pingTask).add(k12Task).add(bookTask).add(k12HtmlTask).add(txtTask).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fields are null before the first startDiagnose, hence the checks. The DNS task is
        // not cancelled here.
        if (k12Task != null) {
            k12Task.cancel();
        }
        if (bookTask != null) {
            bookTask.cancel();
        }
        if (k12HtmlTask != null) {
            k12HtmlTask.cancel();
        }
        if (txtTask != null) {
            txtTask.cancel();
        }
    }

    /**
     * Returns the time recorded by the DNS check. It stays 0 until the DNS check reports.
     */
    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Uses the same "ok" rule as the k12 content check. An error, a non-ok body or a null result
     * clears firstRun and shows a failed status.
     */
    private void initTxtCheck() {
        txtTask = new ContentCheckTask(new DiagnoseTask.Callback<ContentResult>() {
            @Override
            public void onError(final DiagnoseException diagnoseException) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            // Unlike the k12 content check, this path clears the flag only while
                            // the view is attached.
                            setFirstRun(NetworkDiagnosePresenter.this, false);
                            // The address shown comes from the CDN host check, not from this task.
                            getView().showCdnStatus(diagnoseException.getTime(), getBookTask(NetworkDiagnosePresenter.this).getAddress(), false);
                        }
                    }
                });
            }

            @Override
            public void onResult(final ContentResult contentResult) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (contentResult != null) {
                                String txt = contentResult.getContent();
                                if (!TextUtils.isEmpty(txt) && TextUtils.equals(txt.trim(), "ok")) {
                                    getView().showCdnStatus(contentResult.getTime(), getBookTask(NetworkDiagnosePresenter.this).getAddress(), true);
                                } else {
                                    setFirstRun(NetworkDiagnosePresenter.this, false);
                                    getView().showCdnStatus(contentResult.getTime(), getBookTask(NetworkDiagnosePresenter.this).getAddress(), false);
                                }
                            } else {
                                setFirstRun(NetworkDiagnosePresenter.this, false);
                                getView().showCdnStatus(0, getBookTask(NetworkDiagnosePresenter.this).getAddress(), false);
                            }
                        }
                    }
                });


            }
        }, "https://cdn.books.example/group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt");
    }

    /**
     * Clears running on the thread that reports the end, then posts the overall verdict. firstRun
     * is true only if no host or content check cleared it during the run.
     */
    public class NetworkDiagnoseListener implements DiagnoseChain.Listener {

        @Override
        public void onFinished() {
            NetworkDiagnosePresenter.this.running = false;
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().showResult(isFirstRun(NetworkDiagnosePresenter.this));
                    }
                }
            });
        }
    }



    /**
     * These static helpers let the anonymous callbacks read and write the presenter's fields. Each
     * setter returns the value it stored.
     */
    public static boolean isReportEnabled(NetworkDiagnosePresenter checker) {
        return checker.reportEnabled;
    }

    public static boolean setReportEnabled(NetworkDiagnosePresenter checker, boolean localExit) {
        checker.reportEnabled = localExit;
        return localExit;
    }

    public static long getElapsedTimeOf(NetworkDiagnosePresenter checker) {
        return checker.elapsedTime;
    }

    public static long setElapsedTimeOf(NetworkDiagnosePresenter checker, long elapsedTime) {
        checker.elapsedTime = elapsedTime;
        return elapsedTime;
    }

    public static boolean isFirstRun(NetworkDiagnosePresenter checker) {
        return checker.firstRun;
    }

    public static boolean setFirstRun(NetworkDiagnosePresenter checker, boolean firstRun) {
        checker.firstRun = firstRun;
        return firstRun;
    }

    public static ContentCheckTask getK12HtmlTask(NetworkDiagnosePresenter checker) {
        return checker.k12HtmlTask;
    }

    public static DiagnoseChain getChain(NetworkDiagnosePresenter checker) {
        return checker.chain;
    }

    public static ContentCheckTask getTxtTask(NetworkDiagnosePresenter checker) {
        return checker.txtTask;
    }

    public static HostCheckTask getK12Task(NetworkDiagnosePresenter checker) {
        return checker.k12Task;
    }
    public static HostCheckTask getBookTask(NetworkDiagnosePresenter checker) {
        return checker.bookTask;
    }

    public static boolean setRunning(NetworkDiagnosePresenter checker, boolean running) {
        checker.running = running;
        return running;
    }

}
