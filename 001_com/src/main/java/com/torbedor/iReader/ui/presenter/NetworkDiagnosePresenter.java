/*
 * Runs a network diagnosis as a queue of five probe tasks and reports each step, then a final
 * verdict, to NetworkDiagnoseFragment. startDiagnose resets the shared flags and rebuilds every
 * task with its callback. It then queues them in this order: DNS server check, resolve of the link
 * host, resolve of the CDN host, HTTP page check, CDN file check. Callbacks post their view
 * updates through the application handler and guard them with isViewAttached; a failed resolve
 * cancels the HTTP task that depends on it and removes it from the queue. Failing checks clear
 * networkAvailable, and the queue's finish listener posts that flag as the overall result.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ScrollView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.networkDiagnose.task.CallableDiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.DiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.DnsResolveTask;
import com.torbedor.iReader.networkDiagnose.task.DnsServerTask;
import com.torbedor.iReader.networkDiagnose.task.HttpDiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.TaskQueue;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import com.torbedor.read.edu.R;

import app.core.DnsServerResult;
import app.core.ImageSaver;
import app.core.ResponseBean;
import app.core.ServerAddress;

public class NetworkDiagnosePresenter extends FragmentPresenter<NetworkDiagnoseFragment> {
    public final static int DEFAULT_DELAY = 1000;

    /**
     * Besides resolving the CDN host, this task's getIp() is read by the file check to tell the
     * view whether the CDN host resolved.
     */
    private DnsResolveTask bookTask; // 应用检测
    private HttpDiagnoseTask networkPageTask; // http页面检测
    private HttpDiagnoseTask fileTask; // 文件检测
    /**
     * This task's getIp() is read by the page check to tell the view whether the link host
     * resolved.
     */
    private DnsResolveTask dnsTask; // DNS域名检测
    private DnsServerTask dnsServerTask; // DNS服务检测

    /**
     * Both flags start true and are cleared by failing checks. networkAvailable is set back to
     * true only when a new diagnosis starts, so a single failure decides that run's summary.
     */
    private boolean networkAvailable = true; // 网络是否可用
    private boolean dnsAvailable = true; // dns是否可用
    /**
     * Time reported by the DNS server check, on success or failure; the link-resolve callbacks
     * reuse it when they report the DNS server result themselves.
     */
    private long dnsServerTaskTime = 0;
    /**
     * Created on the first startDiagnose and reused after that; each start sets a fresh finish
     * listener and adds the newly built tasks to it.
     */
    private TaskQueue taskChain;
    /**
     * Set by ResultCallback when the queue finishes and never cleared in this class, so it stays
     * true after the first completed run.
     */
    private boolean diagnoseFinished; // 诊断结束

    public NetworkDiagnosePresenter(NetworkDiagnoseFragment view) {
        super(view);
    }

    /**
     * 初始化dns服务检测任务
     */
    private void initDnsServerTask() {
        // A null result counts as a DNS failure. A non-null result marks DNS available and posts
        // the elapsed time and the server address to the view.
        dnsServerTask = new DnsServerTask(new DiagnoseTask.Callback<DnsServerResult>() {
            @Override
            public void onSuccess(final DnsServerResult result) {
                if (result != null) {
                    dnsAvailable = true;

                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            dnsServerTaskTime = result.getTime();

                            if (isViewAttached()) {
                                getView().setDnsResult(dnsServerTaskTime, result.getDnsServer());
                            }
                        }
                    });
                } else {
                    dnsAvailable = false;
                }
            }

            @Override
            public void onFailure(final DiagnoseException e) {
                // On failure only the flag and the time are recorded; the view learns of it later
                // through the link-resolve callbacks, which check dnsAvailable.
                dnsAvailable = false;
                dnsServerTaskTime = e.getTime();
            }
        });
    }

    /**
     * 初始化dns检测任务
     */
    private void initDnsTask() {
        dnsTask = new DnsResolveTask(new DiagnoseTask.Callback<ServerAddress>() {
            @Override
            public void onSuccess(final ServerAddress result) {
                if (result != null) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                // If the DNS server check failed but the link host still resolved,
                                // the resolved address is shown as the DNS result, with the saved
                                // server time.
                                if (!dnsAvailable) {
                                    getView().setDnsResult(dnsServerTaskTime, result.getAddress());
                                }
                                getView().setLinkIpResult(result.getTime(), result.getAddress(), true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final DiagnoseException e) {
                // networkPageTask and taskChain are both set before the queue starts, because
                // startDiagnose builds every task first; that is what lets this callback cancel
                // the page task and take it out of the queue by field reference.
                networkAvailable = false;
                // 解析失败，则无需再检测该域名下的页面
                networkPageTask.cancel();
                taskChain.removeTask(networkPageTask);

                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            // When the DNS server check also failed, the view gets a DNS server
                            // failure row before the link IP failure.
                            if (!dnsAvailable) {
                                getView().setDNSServerFailResult(dnsServerTaskTime);
                            }
                            getView().setLinkIpResult(e.getTime(), null, false);
                        }
                    }
                });

            }
        }, URL.URL_DIAGNOSE_LINK_BASE);
    }


    /**
     * 初始化应用检测任务
     */
    private void initBookTask() {
        bookTask = new DnsResolveTask(new DiagnoseTask.Callback<ServerAddress>() {
            @Override
            public void onSuccess(final ServerAddress result) {
                if (result != null) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                getView().setCdnIpResult(result.getTime(), result.getAddress(), true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final DiagnoseException e) {
                // fileTask was built by startDiagnose before the queue started, so it can be
                // cancelled and removed here.
                networkAvailable = false;
                // 解析失败，则无需再检测该域名下的文件
                fileTask.cancel();
                taskChain.removeTask(fileTask);

                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().setCdnIpResult(e.getTime(), null, false);
                        }
                    }
                });
            }
        }, URL.URL_DIGNOSE_CDN_BASE);
    }

    /**
     * 初始化文件检测任务
     */
    private void initFileTask() {
        fileTask = new HttpDiagnoseTask(new DiagnoseTask.Callback<ResponseBean>() {
            @Override
            public void onSuccess(final ResponseBean result) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (result != null) {
                                String response = result.getResponse();
                                // Only a body equal to "ok" after trimming counts as reachable.
                                // Any other body, including an empty one, is shown as a failure
                                // and clears networkAvailable, as the page check does.
                                if (!TextUtils.isEmpty(response) && TextUtils.equals(response.trim(), "ok")) {
                                    // The second argument is true when bookTask found no IP, which
                                    // tells the view that the CDN host did not resolve.
                                    getView().setCdnResult(result.getTime(), TextUtils.isEmpty(bookTask.getIp()), true);
                                } else {
                                    networkAvailable = false;
                                    getView().setCdnResult(result.getTime(), TextUtils.isEmpty(bookTask.getIp()), false);
                                }
                            } else {
                                networkAvailable = false;
                                // A null response is shown with a time of 0.
                                getView().setCdnResult(0, TextUtils.isEmpty(bookTask.getIp()), false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(final DiagnoseException e) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            networkAvailable = false;
                            getView().setCdnResult(e.getTime(), TextUtils.isEmpty(bookTask.getIp()), false);
                        }
                    }
                });
            }
        }, URL.URL_DIAGNOSE_CDN);
    }

    /**
     * 初始化网络页面检测任务
     */
    private void initNetworkPageTask() {
        networkPageTask = new HttpDiagnoseTask(new DiagnoseTask.Callback<ResponseBean>() {
            @Override
            public void onSuccess(final ResponseBean result) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (result != null) {
                                String response = result.getResponse();
                                // Same rule as the file check: only a trimmed body of "ok" passes.
                                // The flag built from dnsTask's IP tells the view whether the link
                                // host resolved.
                                if (!TextUtils.isEmpty(response) && TextUtils.equals(response.trim(), "ok")) {
                                    getView().setLinkResult(result.getTime(), TextUtils.isEmpty(dnsTask.getIp()), true);
                                } else {
                                    networkAvailable = false;
                                    getView().setLinkResult(result.getTime(), TextUtils.isEmpty(dnsTask.getIp()), false);
                                }
                            } else {
                                networkAvailable = false;
                                getView().setLinkResult(0, TextUtils.isEmpty(dnsTask.getIp()), false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(final DiagnoseException e) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        networkAvailable = false;
                        if (isViewAttached()) {
                            getView().setLinkResult(e.getTime(), TextUtils.isEmpty(dnsTask.getIp()), false);
                        }
                    }
                });
            }
        }, URL.URL_DIAGNOSE_LINK);
    }

    /**
     * 开始网络诊断
     */
    public void startDiagnose() {
        // Both flags are reset and all five tasks rebuilt on every start. The init calls must come
        // before the queue is set up, because the resolve callbacks cancel the HTTP tasks through
        // these fields.
        networkAvailable = true;
        dnsAvailable = true;
        initDnsServerTask();
        initDnsTask();
        initBookTask();
        initNetworkPageTask();
        initFileTask();

        if (taskChain == null) {
            taskChain = new TaskQueue();
        }
        // Each resolve task is queued ahead of the HTTP task that depends on it, so a resolve
        // failure can remove that task from the queue. Example: if the CDN host fails to resolve,
        // fileTask is removed and networkAvailable ends the run as false.
        taskChain.setOnFinishListener(new ResultCallback())
                .addTask(dnsServerTask)
                .addTask(dnsTask)
                .addTask(bookTask)
                .addTask(networkPageTask)
                .addTask(fileTask)
                .start();
    }

    public long getmDNSServerTaskTime() {
        return dnsServerTaskTime;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 销毁任务
        if (dnsTask != null) {
            dnsTask.cancel();
        }
        if (bookTask != null) {
            bookTask.cancel();
        }
        if (networkPageTask != null) {
            networkPageTask.cancel();
        }
        if (fileTask != null) {
            fileTask.cancel();
        }
    }

    /**
     * 跳转网络设置
     */
    public void jumpToNetworkSettings() {
        // FLAG_ACTIVITY_NEW_TASK starts settings as a new task. A failed start is only logged, and
        // the hosting activity is finished either way.
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getView().startActivity(intent);
        } catch (Exception e) {
            LOG.e("jumpToNetSetting fail::", e);
        }

        getView().getActivity().finish();
    }

    public void saveScreenshot(ScrollView scrollView) {
        // onTaskStart captures the ScrollView as a bitmap, and compute saves that bitmap.
        // onTaskFinished shows a failure toast when the result is null or false.
        new CallableDiagnoseTask<Boolean>() {
            public Bitmap bitmap;

            @Override
            public void onTaskStart() throws Exception {
                bitmap = ImageSaver.createBitmap(scrollView);
            }

            @Override
            public Boolean compute() throws Exception {
                return ImageSaver.saveBitmap(APP.getAppContext(), bitmap);
            }

            @Override
            public void onTaskFinished(Boolean result, Exception error) throws Exception {
                if (result == null || !result) {
                    APP.showToast(APP.getString(R.string.diagnose_save_fail));
                }
            }
        }.execute2();
    }

    /**
     * Finish listener for the queue. Its private constructor means only this presenter creates it,
     * in startDiagnose.
     */
    public class ResultCallback implements TaskQueue.OnFinishListener {

        private ResultCallback() {
        }

        @Override
        public void onFinished() {
            // The flag is set before the post, so isDiagnoseFinished can return true before the
            // view shows the summary.
            diagnoseFinished = true;
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().setDiagnoseResultInfo(networkAvailable);
                    }
                }
            });
        }
    }

    public boolean isDiagnoseFinished() {
        return diagnoseFinished;
    }
}
