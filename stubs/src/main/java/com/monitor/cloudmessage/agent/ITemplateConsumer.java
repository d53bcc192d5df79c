// Stand-in for the cloud-message template consumer (com.monitor.cloudmessage.agent.ITemplateConsumer); the app only stores and passes it on.
package com.monitor.cloudmessage.agent;

public interface ITemplateConsumer {
}
