/*
 * Holds one shared local listener, created on the first getInstance call. start reuses a running
 * listener and only swaps its writer. Otherwise it shuts down the stale listener, builds a new one
 * in the shared thread group and records the port that listener reports. getHttpAddr builds a
 * loopback address from that port.
 */
package app.core;

public class HttpProxyManager {
	private static HttpProxyManager instance;

	private static final int DEFAULT_PORT= 0; 
	
	private ThreadGroup threadGroup;
	
	private SocketListener server;

	private int port;

	private HttpProxyManager(){
		super();
		threadGroup = new ThreadGroup(HttpProxyManager.class.getName());
	}
	
	public static HttpProxyManager getInstance() {
		if (instance == null) {
			instance=new HttpProxyManager();
		}
		return instance;
	}

	/**
	 * Clearing server makes isActive false and makes the next start build a new listener.
	 */
	public void stop(){
		if(server != null){
			server.shutdown();
			server=null;
		}
	}

	@Override
	public void finalize() throws Throwable {
		stop();
		
	}

	/**
	 * Uses the port stored by the last start; before any start it is 0.
	 */
	public String getHttpAddr() {
		return "http://127.0.0.1:" + port;
	}
	
	public boolean start(StreamWriter writer, int port) {
		// DEFAULT_PORT is also 0, so a requested 0 is passed on unchanged.
		if(port==0){
			port = DEFAULT_PORT;
		}
		this.port = port;
		try {
			if(server != null){
				if(server.isRunning()){
					//reuse current server
					this.port = server.getPort();
					server.setStream(writer);
					return true;
				}else{
					//we create a new server
					server.shutdown();
				}
			}
			
			server = new SocketListener(writer,threadGroup,port);
			//check if socketlistener has setup another port
			this.port = server.getPort();
			server.start();
			
			return true;
					
		} catch (Exception e) {
			// After any failure, server is left null, so isActive is false and nothing stale is
			// reused.
			server=null;
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean isActive(){
		return server != null;
	}

	private HttpProxyManager(StreamWriter writer, int port){
		this.port = port;
		threadGroup = new ThreadGroup(HttpProxyManager.class.getName());
	}
	
}
