/*
 * Throttles and dispatches typed reports. report ignores null input, passes open-book params to
 * the silent uploader, and then counts calls per type per day in SPHelperTemp, stopping after
 * three. An accepted report is built by reflection from its type's collector class and handed, on
 * a shared pool thread, to the handler that ReporterFactory picks.
 */
package com.torbedor.report;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.report.collector.OpenBookSlientUploader;
import com.torbedor.report.report.ReportType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Random;

import app.core.ReportHandler;
import app.core.ReportPacker;
import app.core.ReporterFactory;

public class ReportManager {
	private ReportManager() {
		// Static-only holder; any instantiation, even through reflection, fails.
		throw new AssertionError();
	}

	private static final int MAX_REPORTS_PER_DAY = 3;
	private static final String DAY_REPORT_TIME_KEY = "day_report_time";
	private static final String DAY_REPORT_COUNT_KEY = "day_report_count";

	private static final String[] HOSTS = {"https://log1.reports-a.example/", "https://log2.reports-a.example/", "https://log1.reports-b.example/"};

	/**
	 * Picks one of the three HOSTS uniformly; the bound 3 matches the array length.
	 */
	public static String getRadomHost() {
		Random r = new Random();
		int result = r.nextInt(3);
		return HOSTS[result];
	}

	public synchronized static void report(final ReportType type, final Map<String, String> params) {
		if (type == null || params == null) {
			return;
		}
		// The open-book upload is queued before the daily cap is checked, so it still runs after
		// the cap is reached.
		if (type.getCode() == ReportType.OPEN_BOOK.getCode()) {
			OpenBookSlientUploader.getInstance().enqueueUpload(params);
		}
		// Keys carry the type name as a suffix, e.g. day_report_count_openBook, so each type has
		// its own day and counter.
		String day = SPHelperTemp.getInstance()
				.getString(DAY_REPORT_TIME_KEY + "_" + type.getName(), "");
		// When the stored day differs from today, the day is overwritten and the count is reset to
		// 0.
		if (0 != DATE.compareYMD(DATE.getDateYMD(), day)) {
			SPHelperTemp.getInstance().setString(DAY_REPORT_TIME_KEY + "_" + type.getName(), DATE.getDateYMD());
			SPHelperTemp.getInstance().setInt(DAY_REPORT_COUNT_KEY + "_" + type.getName(), 0);
		}
		int count = SPHelperTemp.getInstance().getInt(DAY_REPORT_COUNT_KEY + "_" + type.getName(), 0);
		// With a cap of 3, stored counts 0, 1 and 2 become 1, 2 and 3 and the report proceeds; the
		// next call reads 3 and returns. The method lock keeps this read-then-write atomic across
		// threads.
		if (count >= MAX_REPORTS_PER_DAY) {
			return;
		} else {
			SPHelperTemp.getInstance().setInt(DAY_REPORT_COUNT_KEY + "_" + type.getName(), count + 1);
		}

		SharedThreadPool.execute3(new Runnable() {
			@Override
			public void run() {
				try {
					// The collector class needs a public (ReportType, Map) constructor; any
					// failure here is logged and the report is dropped.
					Constructor<? extends ReportPacker> c =
							type.getCollector().getConstructor(ReportType.class, Map.class);
					ReportPacker report = c.newInstance(type, params);
					ReportHandler reporter = ReporterFactory.getReporter(report.getReportInfo());
					// A null handler from the factory means nothing is sent.
					if (reporter != null) {
						reporter.handle(report);
					}
				} catch (NoSuchMethodException e) {
					LOG.e("NoSuchMethodException", e);
				} catch (InstantiationException e) {
					LOG.e("InstantiationException", e);
				} catch (IllegalAccessException e) {
					LOG.e("IllegalAccessException", e);
				} catch (InvocationTargetException e) {
					LOG.e("InvocationTargetException", e);
				} catch (Throwable e) {
					LOG.e("Exception", e);
				}
			}
		});
	}
}
