/*
 * Holds two response interfaces: an indexed data chunk, and a status with an HTTP code and
 * statistics.
 */
package app.core;

public class ResponseTypes {
	public static interface Chunk {

		public String getDesc();

		public int getIndex();

		public int getSize();

		public int getTotal();

		public byte[] getBytedata();
	}

	public static interface Status {

		public int getHttpCode();

		public String getDesc();

		public StatisticData getStatisticData();
	}
}
