package de.soldevel.couchpotatoplayer.libraryeditor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class LibraryEditorHttpServer {
    public interface Assets { byte[] read(String name) throws IOException; }
    /**
     * Sizes are in bytes, except CONNECTION_LIMIT, which counts sockets. receive gives up with 413
     * once HEADER_LIMIT + REQUEST_LIMIT = 40960 buffered bytes is exceeded.
     */
    public static final int HEADER_LIMIT = 8192, REQUEST_LIMIT = 32768, RESPONSE_LIMIT = 262144, CONNECTION_LIMIT = 4;
    public static final long REQUEST_TIMEOUT_MS = 10000;
    /**
     * The LinkedHashMap keeps insertion order, so send writes these headers in the order listed on
     * every response, including error responses.
     */
    public static final Map<String,String> SECURITY_HEADERS = Collections.unmodifiableMap(new LinkedHashMap<>() {{
        put("Cache-Control","no-store");
        put("Content-Security-Policy","default-src 'self'; script-src 'self'; style-src 'self'; connect-src 'self'; img-src data:; object-src 'none'; base-uri 'none'; frame-ancestors 'none'; form-action 'self'");
        put("X-Content-Type-Options","nosniff"); put("Referrer-Policy","no-referrer");
    }});
    public static final class Started { public final String serverId, baseUrl; Started(String s,String u){serverId=s;baseUrl=u;} }
    /**
     * path carries the full request target, query included (for example /api/page?x=1). Header
     * names are lowercased and values trimmed.
     */
    public static final class Request {
        public final String serverId, requestId, method, path, body; public final Map<String,String> headers;
        Request(String s,String r,String m,String p,Map<String,String> h,String b){serverId=s;requestId=r;method=m;path=p;headers=Collections.unmodifiableMap(h);body=b;}
    }
    /**
     * respond accepts only a non-null body of at most RESPONSE_LIMIT bytes and a status listed in
     * validStatus. For anything else it closes the connection without replying.
     */
    public static final class Response {
        public final int status; public final String body;
        public Response(int status,String body){this.status=status;this.body=body;}
    }
    /**
     * Invoked on the owner thread with the serverId that was current, and only when a running
     * server stops.
     */
    public volatile Consumer<String> onStopped;
    /**
     * Invoked on the owner thread once per API request. Work done here holds up every other
     * connection.
     */
    public volatile Consumer<Request> onRequest;

    /**
     * Only this thread reads or writes listener, serverId, host, clients and pending. It also runs
     * the per-connection timeout tasks.
     */
    private final ScheduledThreadPoolExecutor owner = new ScheduledThreadPoolExecutor(1, threads("owner"));
    /**
     * Four threads plus four queued tasks. Once both are full, a rejected read or write closes
     * that client.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(CONNECTION_LIMIT,CONNECTION_LIMIT,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<>(CONNECTION_LIMIT),threads("io"));
    /**
     * A permit is taken in accept for each admitted socket and returned in releaseSocket only
     * while the socket is still in admittedSockets, so each permit comes back once.
     */
    private final Semaphore admission = new Semaphore(CONNECTION_LIMIT);
    /**
     * Guards deliveryGeneration and admittedSockets, which the accept thread and deliverIfCurrent
     * callers also touch.
     */
    private final Object deliveryLock = new Object();
    private final Set<Socket> admittedSockets = new HashSet<>();
    private final boolean loopbackForTests; private final long timeoutMs; private final Assets assets;
    /**
     * serverId is null while stopped. deliveryGeneration mirrors it but is written under
     * deliveryLock so other threads can read it. host holds "ip:port".
     */
    private ServerSocket listener; private String serverId, host = ""; private String deliveryGeneration;
    /**
     * pending holds only requests handed to onRequest that still await respond, keyed by
     * requestId.
     */
    private final Map<Socket,Client> clients = new HashMap<>(); private final Map<String,Client> pending = new HashMap<>();
    /**
     * expiresAt is a System.nanoTime deadline fixed at admission. Once replying is set, no further
     * reads or sends happen on that client.
     */
    private static final class Client { final Socket socket; final long expiresAt; final ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ScheduledFuture<?> deadline; String requestId; boolean replying,claimed; Client(Socket s,long d){socket=s;expiresAt=d;} }

    /**
     * Removing cancelled tasks at once keeps cancelled per-client deadline tasks from lingering in
     * the owner's queue until their timeout.
     */
    public LibraryEditorHttpServer(Assets assets){this(false,REQUEST_TIMEOUT_MS,assets);} LibraryEditorHttpServer(boolean loopback,long timeout,Assets assets){loopbackForTests=loopback;timeoutMs=timeout;this.assets=assets;owner.setRemoveOnCancelPolicy(true);}
    /**
     * Daemon threads let the JVM exit without shutdown being called.
     */
    private static ThreadFactory threads(String n){return r->{Thread t=new Thread(r,"cpp.library-editor."+n);t.setDaemon(true);return t;}; }
    public static boolean isPrivateIPv4(String a){String[] p=a.split("\\.",-1);if(p.length!=4)return false;int[]v=new int[4];for(int i=0;i<4;i++){if(!p[i].matches("[0-9]{1,3}"))return false;v[i]=Integer.parseInt(p[i]);if(v[i]>255)return false;}return v[0]==10||v[0]==172&&v[1]>=16&&v[1]<=31||v[0]==192&&v[1]==168;}
    static String privateAddress() throws IOException{List<String>addresses=new ArrayList<>();Enumeration<NetworkInterface> interfaces=NetworkInterface.getNetworkInterfaces();if(interfaces==null)return null;while(interfaces.hasMoreElements()){NetworkInterface nic=interfaces.nextElement();if(!nic.getName().matches("(?:wlan|eth)[0-9]+")||!nic.isUp()||nic.isLoopback()||nic.isPointToPoint()||nic.isVirtual())continue;for(Enumeration<InetAddress>values=nic.getInetAddresses();values.hasMoreElements();){InetAddress address=values.nextElement();if(address instanceof Inet4Address&&isPrivateIPv4(address.getHostAddress()))addresses.add(address.getHostAddress());}}Collections.sort(addresses);return addresses.isEmpty()?null:addresses.get(0);}
    /**
     * Runs on the owner thread. Port 0 asks the OS for a free port, and the backlog matches
     * CONNECTION_LIMIT. The generation is published under deliveryLock before the accept thread
     * starts, so the first admitted socket already sees it. On failure, stopNow resets any state
     * that was partly set.
     */
    public CompletableFuture<Started> start(){CompletableFuture<Started>f=new CompletableFuture<>();execute(()->{if(listener!=null){f.completeExceptionally(new IOException("already_started"));return;}ServerSocket s=null;try{String a=loopbackForTests?"127.0.0.1":privateAddress();if(a==null)throw new IOException("private_lan_unavailable");s=new ServerSocket();s.setReuseAddress(false);s.bind(new InetSocketAddress(InetAddress.getByName(a),0),CONNECTION_LIMIT);listener=s;serverId=UUID.randomUUID().toString();host=a+":"+s.getLocalPort();ServerSocket bound=s;String id,generation;synchronized(deliveryLock){id=serverId;generation=id;deliveryGeneration=generation;}threads("accept").newThread(()->accept(bound,generation)).start();f.complete(new Started(id,"http://"+host));}catch(IOException|RuntimeException error){try{if(s!=null)s.close();}catch(IOException ignored){}stopNow();f.completeExceptionally(error);}},f);return f;}
    // Runs on its own thread; admitted sockets are handed to the owner thread, which keeps all client state.
    private void accept(ServerSocket socket,String generation){while(true){try{while(!socket.isClosed()){Socket s=socket.accept();if(!admission.tryAcquire()){closeSocket(s);continue;}long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(timeoutMs);synchronized(deliveryLock){if(!generation.equals(deliveryGeneration)){closeSocket(s);admission.release();continue;}admittedSockets.add(s);}String instance=generation;try{owner.execute(()->{if(listener!=socket||!generation.equals(serverId)){releaseSocket(s);return;}Client client=new Client(s,deadline);clients.put(s,client);client.deadline=owner.schedule(()->close(client),Math.max(0,deadline-System.nanoTime()),TimeUnit.NANOSECONDS);receive(client,instance);});}catch(RejectedExecutionException error){releaseSocket(s);}}}catch(IOException error){ServerSocket accepted=socket;try{owner.execute(()->{if(listener==accepted)stopNow();});}catch(RejectedExecutionException ignored){}}return;}}
    /**
     * One read of up to 4096 bytes is in flight per client at a time. The io thread blocks on
     * read, then the result hops back to the owner, where a stale generation or a closed client
     * discards it. A count of 0 or less (end of stream, or a failed read leaving -1) closes the
     * client. Otherwise the bytes are appended and parsed, and a new read is scheduled only while
     * parse still needs more.
     */
    private void receive(Client c,String generation){if(!live(c)||c.replying)return; try{io.execute(()->{byte[]b=new byte[4096];int n=-1;try{n=c.socket.getInputStream().read(b);}catch(IOException ignored){}try{int x=n;owner.execute(()->{if(!generation.equals(serverId)||!live(c)||c.replying)return;if(x<=0){close(c);return;}c.bytes.write(b,0,x);if(c.bytes.size()>HEADER_LIMIT+REQUEST_LIMIT){fail(c,413);return;}if(!parse(c,generation))receive(c,generation);});}catch(RejectedExecutionException ignored){}});}catch(RejectedExecutionException error){close(c);} }
    // Returns false while more bytes are needed; true once the request was answered or handed to onRequest.
    private boolean parse(Client c,String generation){byte[]all=c.bytes.toByteArray();int end=-1;for(int i=0;i+3<all.length;i++)if(all[i]==13&&all[i+1]==10&&all[i+2]==13&&all[i+3]==10){end=i;break;}if(end==-1){if(all.length>HEADER_LIMIT){fail(c,413);return true;}return false;}int bodyStart=end+4;if(bodyStart>HEADER_LIMIT)return reject(c,413);for(int i=0;i<end;i++)if(all[i]<0)return reject(c,400);String[] lines=new String(all,0,end,StandardCharsets.US_ASCII).split("\r\n",-1),parts=lines[0].split(" ",-1);if(parts.length!=3||!parts[2].equals("HTTP/1.1"))return reject(c,400);String method=parts[0],target=parts[1],path;if(target.length()>4096||!target.startsWith("/")||target.startsWith("//")||target.chars().anyMatch(x->x<=32||x==127||x=='#'||x=='\\'))return reject(c,400);Map<String,String>headers=new HashMap<>();for(int i=1;i<lines.length;i++){int colon=lines[i].indexOf(':');if(colon<=0)return reject(c,400);String name=lines[i].substring(0,colon).toLowerCase(Locale.ROOT),value=lines[i].substring(colon+1);if(!name.matches("[a-z0-9-]+")||headers.containsKey(name)||value.chars().anyMatch(x->x<32||x>126))return reject(c,400);headers.put(name,value.trim());}if(!host.equals(headers.get("host"))||headers.containsKey("origin")&&!("http://"+host).equals(headers.get("origin")))return reject(c,403);if(!method.equals("GET")&&!method.equals("POST"))return reject(c,405);if(method.equals("POST")&&!("http://"+host).equals(headers.get("origin")))return reject(c,403);if(headers.containsKey("transfer-encoding")||headers.containsKey("expect"))return reject(c,400);String lengthText=headers.containsKey("content-length")?headers.get("content-length"):"0";if(!lengthText.matches("[0-9]+"))return reject(c,400);long length;try{length=Long.parseLong(lengthText);}catch(NumberFormatException error){return reject(c,400);}if(length>REQUEST_LIMIT)return reject(c,413);if(method.equals("GET")&&length!=0)return reject(c,400);path=target.split("\\?",2)[0];if(target.contains("?")&&!path.equals("/api/page"))return reject(c,400);if(!ROUTES.containsKey(path))return reject(c,404);if(!method.equals(ROUTES.get(path)))return reject(c,405);if(all.length>bodyStart+length)return reject(c,400);if(all.length<bodyStart+length)return false;String body;try{body=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(all,bodyStart,(int)length)).toString();}catch(CharacterCodingException error){return reject(c,400);}String asset=path.equals("/")?"index.html":path.equals("/editor.js")?"editor.js":path.equals("/editor.css")?"editor.css":null;if(asset!=null){byte[]data=null;try{data=assets.read(asset);}catch(IOException|RuntimeException ignored){}if(data==null||data.length>RESPONSE_LIMIT)return reject(c,503);send(c,200,data,(path.equals("/")?"text/html":path.equals("/editor.js")?"text/javascript":"text/css")+"; charset=utf-8");return true;}c.requestId=UUID.randomUUID().toString();pending.put(c.requestId,c);c.bytes.reset();if(onRequest!=null)onRequest.accept(new Request(generation,c.requestId,method,target,headers,body));return true;}
    // Allowed method for each known path.
    private static final Map<String,String>ROUTES;static{Map<String,String>routes=new HashMap<>();for(String p:new String[]{"/","/editor.js","/editor.css","/api/providers","/api/page","/api/revision"})routes.put(p,"GET");for(String p:new String[]{"/pair","/pair/status","/api/move","/api/favorite","/api/stop"})routes.put(p,"POST");ROUTES=Collections.unmodifiableMap(routes);}
    /**
     * The task runs on the caller's thread while holding deliveryLock. Because stopNow clears the
     * generation under the same lock, a task never starts after a stop has taken effect, and a
     * long task delays socket admission and release.
     */
    public void deliverIfCurrent(String id,Runnable task){synchronized(deliveryLock){if(id.equals(deliveryGeneration))task.run();}}
    /**
     * Succeeds at most once per request, and only for the current server, a live unanswered client
     * and a deadline not yet passed. The entry stays in pending until respond or close removes it.
     */
    public CompletableFuture<Boolean> claimRequest(String id,String requestId){CompletableFuture<Boolean>f=new CompletableFuture<>();execute(()->{Client c=pending.get(requestId);boolean ok=id!=null&&id.equals(serverId)&&live(c)&&!c.replying&&!c.claimed&&c.expiresAt-System.nanoTime()>0;if(ok)c.claimed=true;f.complete(ok);},f);return f;}
    /**
     * A stale server id or an unknown requestId is ignored. Either way the future completes
     * normally unless the owner thread has shut down.
     */
    public CompletableFuture<Void> respond(String id,String requestId,Response response){CompletableFuture<Void>f=new CompletableFuture<>();execute(()->{if(id==null||!id.equals(serverId)){f.complete(null);return;}Client c=pending.remove(requestId);if(c==null){f.complete(null);return;}byte[]body=response==null||response.body==null?null:response.body.getBytes(StandardCharsets.UTF_8);if(body==null||body.length>RESPONSE_LIMIT||!validStatus(response.status))close(c);else send(c,response.status,body,"application/json; charset=utf-8");f.complete(null);},f);return f;}
    /**
     * A null id stops whatever is running. An id from an earlier start does nothing.
     */
    public CompletableFuture<Void> stop(String id){CompletableFuture<Void>f=new CompletableFuture<>();execute(()->{if(id==null||id.equals(serverId))stopNow();f.complete(null);},f);return f;}
    /**
     * Runs after the stop completes. Later calls to start, claimRequest or respond then complete
     * exceptionally through execute.
     */
    public CompletableFuture<Void> shutdown(){return stop(null).thenRun(()->{io.shutdownNow();owner.shutdown();});}
    /**
     * Clearing the generation first makes the accept thread close new sockets and stops
     * deliverIfCurrent tasks. Closing admitted sockets unblocks pending io reads. Closing the
     * listener makes accept throw and its thread end. Permits return later through close or
     * releaseSocket.
     */
    private void stopNow(){String old=serverId;synchronized(deliveryLock){deliveryGeneration=null;serverId=null;for(Socket socket:admittedSockets)closeSocket(socket);}if(listener!=null)try{listener.close();}catch(IOException ignored){}listener=null;for(Client c:new ArrayList<>(clients.values()))close(c);pending.clear();host="";if(old!=null&&onStopped!=null)onStopped.accept(old);}
    /**
     * The identity check in the map means a client already closed or replaced counts as dead, even
     * if its socket object is still open.
     */
    private boolean live(Client c){return c!=null&&clients.get(c.socket)==c&&!c.socket.isClosed();}
    /**
     * Safe to call twice, because only the call that removes the map entry goes on. The deadline
     * is cancelled without interrupting.
     */
    private void close(Client c){if(clients.remove(c.socket)!=c)return;if(c.requestId!=null)pending.remove(c.requestId);if(c.deadline!=null)c.deadline.cancel(false);releaseSocket(c.socket);}
    /**
     * Closing always happens, but a permit is released only if this call removed the socket from
     * admittedSockets.
     */
    private void releaseSocket(Socket s){closeSocket(s);synchronized(deliveryLock){if(admittedSockets.remove(s))admission.release();}}
    private static void closeSocket(Socket s){try{s.close();}catch(IOException ignored){}}
    /**
     * Returns true so parse reports the request as finished rather than waiting for more bytes.
     */
    private boolean reject(Client c,int s){fail(c,s);return true;}
    /**
     * Every rejection carries the same JSON body, whatever the status.
     */
    private void fail(Client c,int s){send(c,s,"{\"error\":\"request_rejected\"}".getBytes(StandardCharsets.UTF_8),"application/json; charset=utf-8");}
    /**
     * The reason phrase is always "Response". The header is built on the owner thread and written
     * on an io thread. The client is closed on the owner after the write whether it failed or not,
     * which matches Connection: close. If io rejects the task, the client is closed at once
     * without a reply.
     */
    private void send(Client c,int status,byte[]body,String type){if(!live(c)||c.replying)return;c.replying=true;StringBuilder h=new StringBuilder("HTTP/1.1 "+status+" Response\r\n");SECURITY_HEADERS.forEach((k,v)->h.append(k).append(": ").append(v).append("\r\n"));h.append("Content-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");try{io.execute(()->{try{c.socket.getOutputStream().write(h.toString().getBytes(StandardCharsets.US_ASCII));c.socket.getOutputStream().write(body);c.socket.getOutputStream().flush();}catch(IOException ignored){}finally{try{owner.execute(()->close(c));}catch(RejectedExecutionException ignored){}}});}catch(RejectedExecutionException error){close(c);}}
    /**
     * If the owner has shut down, the future fails with RejectedExecutionException instead of
     * never completing.
     */
    private void execute(Runnable task,CompletableFuture<?>f){try{owner.execute(task);}catch(RejectedExecutionException error){f.completeExceptionally(error);}}
    /**
     * These are the only statuses respond will send. Any other status closes the connection
     * instead.
     */
    private static boolean validStatus(int s){return s==200||s==202||s==400||s==403||s==404||s==405||s==409||s==410||s==413||s==503;}
}
