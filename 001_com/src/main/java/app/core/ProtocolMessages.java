/*
 * Message types of a socket protocol, each a DataWriter that supplies a name, a command id, a type
 * byte and a writeBody. writeBody writes the fields in a fixed order, and that order is the wire
 * layout the receiver must parse. Command ids are heartbeat 0, auth 1, message_ack 2, get_tag_list
 * 3, http_proxy_request 4 and save_alias 5. Every class here returns type 1. Both auth classes use
 * command 1 but lay out their bodies differently.
 */
package app.core;

import java.util.List;
import java.util.Map;

public class ProtocolMessages {
   /**
    * Auth request whose body is a version byte, a timestamp long, then token, device id, app key
    * and signature strings.
    */
   public static class AuthMessage extends DataWriter {
      private String appKey;
      private String deviceId;
      private String signature;
      private String token;
      private long timestamp;
      private int version;

      public AuthMessage(int version, String token, long timestamp, String deviceId, String appKey, String signature) {
         this.version = version;
         this.token = token;
         this.timestamp = timestamp;
         this.deviceId = deviceId;
         this.appKey = appKey;
         this.signature = signature;
      }

      @Override
      public String name() {
         return "auth";
      }

      @Override
      public byte commandId() {
         return 1;
      }

      @Override
      public byte type() {
         return 1;
      }

      @Override
      public void writeBody() {
         // The cast keeps only the low 8 bits, so a version of 300 would be sent as 44.
         this.writeByte((byte)this.version);
         this.writeLong(this.timestamp);
         this.writeString(this.token);
         this.writeString(this.deviceId);
         this.writeString(this.appKey);
         this.writeString(this.signature);
      }
   }

   /**
    * The socket client's sign-in: protocol type, product, device, channel, app version and model.
    */
   public static class Auth extends DataWriter {
      private final int protocolType;
      private final String productId;
      private final long deviceId;
      private final String channelId;
      private final String versionId;
      private final String deviceModel;

      public Auth(int protocolType, String productId, long deviceId, String channelId, String versionId, String deviceModel) {
         this.protocolType = protocolType;
         this.productId = productId;
         this.deviceId = deviceId;
         this.channelId = channelId;
         this.versionId = versionId;
         this.deviceModel = deviceModel;
      }

      @Override
      public String name() {
         return "auth";
      }

      @Override
      public byte commandId() {
         return 1;
      }

      @Override
      public byte type() {
         return 1;
      }

      @Override
      public void writeBody() {
         // Body is a type byte, the product string, the device id as a long, then channel, version
         // and model strings; unlike AuthMessage the long comes after the first string.
         this.writeByte((byte) this.protocolType);
         this.writeString(this.productId);
         this.writeLong(this.deviceId);
         this.writeString(this.channelId);
         this.writeString(this.versionId);
         this.writeString(this.deviceModel);
      }
   }

   /**
    * Request for the tag list; no body bytes are written, so command id 3 alone identifies it.
    */
   public static class GetTagListMessage extends DataWriter {
      @Override
      public String name() {
         return "get_tag_list";
      }

      @Override
      public byte commandId() {
         return 3;
      }

      @Override
      public byte type() {
         return 1;
      }

      @Override
      public void writeBody() {
      }
   }

   /**
    * Keep-alive message with command id 0 and no body bytes.
    */
   public static class HeartbeatMessage extends DataWriter {
      @Override
      public String name() {
         return "heartbeat";
      }

      @Override
      public byte commandId() {
         return 0;
      }

      @Override
      public byte type() {
         return 1;
      }

      @Override
      public void writeBody() {
      }
   }

   public static class HttpProxyRequestMessage extends DataWriter {
      private ApiRequest request;

      public HttpProxyRequestMessage(ApiRequest request) {
         this.request = request;
      }

      /**
       * Sums the sizes of all value lists: {"a":["1","2"],"b":["3"]} gives 3, the number of
       * key/value pairs writeBody will emit.
       */
      private int countValues(Map<String, List<String>> map) {
         int count = 0;
         for (List<String> values : map.values()) {
            count += values.size();
         }
         return count;
      }

      @Override
      public String name() {
         return "http_proxy_request";
      }

      @Override
      public byte commandId() {
         return 4;
      }

      @Override
      public byte type() {
         return 1;
      }

      @Override
      public void writeBody() {
         // Body order: request id long, then method, url and body strings, then the headers, query
         // and form sections, each led by a one-byte pair count.
         this.writeLong(this.request.getRequestId());
         this.writeString(this.request.getMethod());
         this.writeString(this.request.getUrl());
         this.writeString(this.request.getBody());
         // The byte count tells the reader how many key/value string pairs follow.
         this.writeByte((byte)this.request.getHeaders().size());
         for (Map.Entry<String, String> entry : this.request.getHeaders().entrySet()) {
            this.writeString(entry.getKey());
            this.writeString(entry.getValue());
         }

         // Multi-valued maps are written as one key/value pair per value
         this.writeByte((byte)this.countValues(this.request.getQueryParameters()));
         // For example {"id":["1","2"]} writes count 2, then "id","1","id","2".
         for (Map.Entry<String, List<String>> entry : this.request.getQueryParameters().entrySet()) {
            String key = entry.getKey();
            for (String value : entry.getValue()) {
               this.writeString(key);
               this.writeString(value);
            }
         }

         // Form parameters use the same flattened layout and follow the query section.
         this.writeByte((byte)this.countValues(this.request.getFormParameters()));
         for (Map.Entry<String, List<String>> entry : this.request.getFormParameters().entrySet()) {
            String key = entry.getKey();
            for (String value : entry.getValue()) {
               this.writeString(key);
               this.writeString(value);
            }
         }

      }
   }

   /**
    * Acknowledges delivered messages for one product, with one job id, message id and tag name per
    * entry.
    */
   public static class MessageAckMessage extends DataWriter {
      private int count;
      private long[] jobIds;
      private long[] messageIds;
      private String productId;
      private String[] tagNames;

      public MessageAckMessage(String productId, int count, long[] jobIds, long[] messageIds, String[] tagNames) {
         this.productId = productId;
         this.count = count;
         this.jobIds = jobIds;
         this.messageIds = messageIds;
         this.tagNames = tagNames;
      }

      public int getCount() {
         return this.count;
      }

      public long[] getJobIds() {
         return this.jobIds;
      }

      public long[] getMessageIds() {
         return this.messageIds;
      }

      public String getProductId() {
         return this.productId;
      }

      public String[] getTagNames() {
         return this.tagNames;
      }

      @Override
      public String name() {
         return "message_ack";
      }

      @Override
      public byte commandId() {
         return 2;
      }

      @Override
      public byte type() {
         return 1;
      }

      @Override
      public void writeBody() {
         this.writeString(this.productId);
         this.writeByte((byte)this.count);

         // The loop runs to count, not to the array lengths, so all three arrays need at least
         // count items. For count 2 the body is product, 2, job0, msg0, tag0, job1, msg1, tag1.
         for(int i = 0; i < this.count; ++i) {
            this.writeLong(this.jobIds[i]);
            this.writeLong(this.messageIds[i]);
            this.writeString(this.tagNames[i]);
         }

      }
   }

   /**
    * Sets the alias; the body is the single alias string.
    */
   public static class SaveAliasMessage extends DataWriter {
      private String alias;

      public SaveAliasMessage(String alias) {
         this.alias = alias;
      }

      @Override
      public String name() {
         return "save_alias";
      }

      @Override
      public byte commandId() {
         return 5;
      }

      @Override
      public byte type() {
         return 1;
      }

      @Override
      public void writeBody() {
         this.writeString(this.alias);
      }
   }
}
