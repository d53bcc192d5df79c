/*
 * Turns a Builder into queue settings. Most fields come from fixed defaults: a queue size of 1000,
 * a 20000 ms connect timeout, a 1000 ms retry interval, not paused, not verbose and no listener.
 * The builder's enabled, provider and handler fields are copied over. Its flag is passed to
 * ApiConfig and not kept on this object.
 */
package app.core;

public class RequestQueueConfig
{
  /**
   * Public mutable fields. The constructor reads only enabled, provider, flag and handler.
   */
  public static final class Builder
  {
    public boolean enabled;
    public TimingConfig provider;
    public boolean flag;
    public RequestHandler handler;

    /**
     * The default methods ignore the builder they are given and return constants, so builder
     * fields cannot change these values.
     */
    public static int defaultQueueSize(Builder builder)
    {
      return 1000;
    }

    public static boolean defaultVerbose(Builder builder)
    {
      return false;
    }

    public static String defaultKey(Builder builder)
    {
      return null;
    }

    public static long defaultConnectTimeout(Builder builder)
    {
      return 20000L;
    }

    public static long defaultReadTimeout(Builder builder)
    {
      return 15000L;
    }

    public static StateListener defaultListener(Builder builder)
    {
      return null;
    }

    public static boolean defaultPaused(Builder builder)
    {
      return false;
    }

    public static long defaultRetryInterval(Builder builder)
    {
      return 1000L;
    }

    public static int defaultPriority(Builder builder)
    {
      return 0;
    }

    public static String defaultTag(Builder builder)
    {
      return null;
    }

    public static long defaultMaxWait(Builder builder)
    {
      return 30000L;
    }

    public static RequestHandler getHandler(Builder builder)
    {
      return builder.handler;
    }

    public static boolean isEnabled(Builder builder)
    {
      return builder.enabled;
    }

    public static TimingConfig getProvider(Builder builder)
    {
      return builder.provider;
    }

    public static boolean getFlag(Builder builder)
    {
      return builder.flag;
    }
  }

  public int queueSize;
  public boolean paused;
  public boolean verbose;
  public long retryInterval;
  public boolean autoStart;
  public StateListener listener;
  public TimingConfig provider;
  public long connectTimeout;
  public RequestHandler handler;

  public RequestQueueConfig(Builder b)
  {
    // Timeouts and intervals are in milliseconds, e.g. 20000L is 20 seconds.
    this.queueSize = Builder.defaultQueueSize(b);
    this.verbose = Builder.defaultVerbose(b);
    this.listener = Builder.defaultListener(b);
    this.paused = Builder.defaultPaused(b);
    this.connectTimeout = Builder.defaultConnectTimeout(b);
    {
      Builder.defaultReadTimeout(b);
      this.retryInterval = Builder.defaultRetryInterval(b);
      // autoStart is taken from the builder's enabled field.
      this.autoStart = Builder.isEnabled(b);
      {
        Builder.defaultMaxWait(b);
        {
          Builder.defaultPriority(b);
          {
            Builder.defaultKey(b);
            {
              Builder.defaultTag(b);
              {
                this.provider = Builder.getProvider(b);
                this.handler = Builder.getHandler(b);
                // Each construction calls ApiConfig.setFlag again with that builder's flag.
                ApiConfig.setFlag(Builder.getFlag(b));
              }
            }
          }
        }
      }
    }
  }
}
