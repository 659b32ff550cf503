/*
 * Client for a backup server's HTTP JSON API. It logs in by a salted challenge-response, lists
 * clients, backups and files addressed by a slash-separated path, and downloads one file from a
 * zip stream. Requests go through communicate, or through a direct GET for downloads, and
 * getParams builds their query strings. login sets the session, apiVersion and possibly POST mode,
 * and getFiles needs those, so login (or a successful testAvailable) comes first. Each request
 * builds a fresh HTTP client, so setTrustedCertificate and the Basic-auth setters take effect on
 * the next call.
 */
package org.welvanex.api;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.android.binary.Base64;
import org.apache.commons.codec.android.binary.Hex;
import org.apache.commons.codec.android.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class WelvaNexApi {
	private String serverurl;
	/**
	 * Session id taken from the salt reply's "ses" or from testAvailable's "session". While it is
	 * empty, no "ses" parameter is sent.
	 */
	private String session="";
	/**
	 * When non-empty, every request carries an HTTP Basic Authorization header built from this and
	 * basicPassword.
	 */
	private String basicUsername="";
	private String basicPassword="";
	/**
	 * Starts true and is cleared only by testAvailable, when the server reports success without
	 * any credentials.
	 */
	private Boolean needsLogin=true;
	/**
	 * Switched on by login when the salt reply has error 1. From then on communicate sends its
	 * parameters and the session as a form body.
	 */
	private Boolean usePost=false;
	/**
	 * Set by login to 1 or 2 (0 before). Version 1 sends backup times as ready strings; any other
	 * value makes getFiles format epoch seconds locally.
	 */
	private int apiVersion=0;
	/**
	 * Extra certificate put into the keystore of each new HTTPS client; when it is null the
	 * keystore stays empty.
	 */
	private X509Certificate trustedCertificate;
	
	static{
		// Runs once at class load and puts BouncyCastle at provider position 1, so JCA lookups
		// prefer it over the platform providers.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}
	
	public WelvaNexApi(String serverurl)
	{
		this.serverurl = repairUrl(serverurl);
	}

	private String repairUrl(String url) {
		if(url.endsWith("/"))
		{
			return url+"x";
		}
		else
		{
			return url+"/x";
		}
	}
	
	/**
	 * Receives the byte count of each chunk (at most 4096 bytes) that downloadFile writes.
	 */
	public interface DownloadFileProgressCallback
	{
		public void newBytes(int n);
	}
	
	/**
	 * One listing row. It is a non-static inner class, so instances need an enclosing WelvaNexApi.
	 * The id is the path segment a caller appends to go deeper. filesize is -1 for client and ".."
	 * rows. mod is a formatted date or null.
	 */
	public class FileEntry
	{
		public FileEntry(String id, Boolean isdir, String name,
				long filesize, String mod) {
			this.id=id;
			this.isdir=isdir;
			this.name=name;
			this.filesize=filesize;
			this.mod=mod;
		}
		public String id;
		public Boolean isdir;
		public String name;
		public long filesize;
		public String mod;
	}
	
	public enum LoginResult
	{
		OK, COMM_ERR, VERSION_ERR, USERNAME_ERR, PASSWORD_ERR
	};
	
	/**
	 * Sends "login" with no parameters. It returns true whenever the reply has a "success" key,
	 * whatever its value. A true value means the server allows access without credentials, so the
	 * returned session is stored and needsLogin is cleared.
	 */
	public synchronized boolean testAvailable() throws SSLCertificateException, AuthorizationRequiredException
	{
		JSONObject ret=communicate("login", null);
		if(ret!=null)
		{
			try {
				// JSONObject.get throws JSONException for a missing key rather than returning
				// null, so a reply without "success" falls to the catch and yields false.
				if(ret.get("success")!=null)
				{
					if(ret.getBoolean("success"))
					{
						needsLogin=false;
						session=ret.getString("session");
					}
					return true;
				}
			} catch (JSONException e) {
			}
		}
		return false;
	}
	
	public Boolean getNeedsLogin()
	{
		return this.needsLogin;
	}
	
	/**
	 * Two round trips: the username is exchanged for salt, nonce and session, then a hashed token
	 * goes back. The result is mapped to LoginResult, and the method returns without throwing on
	 * malformed replies.
	 */
	public synchronized LoginResult login(String username, String password) throws SSLCertificateException, AuthorizationRequiredException
	{
		//1. Send username, get salt
		List<NameValuePair> saltParams = new ArrayList<NameValuePair>();
		saltParams.add(new BasicNameValuePair("username", username));

		JSONObject saltObj=communicate("salt", saltParams);
		
		if(saltObj==null)
		{
			return LoginResult.COMM_ERR;
		}
		
		try {
			// Error 1 in GET mode means the server wants POST, so the mode is flipped once and
			// salt is requested again. getInt throws when "error" is absent, which skips this
			// step.
			int error=saltObj.getInt("error");
			if(error==1 && !usePost)
			{
				usePost=true;
				saltObj=communicate("salt", saltParams);
				if(saltObj==null)
				{
					return LoginResult.COMM_ERR;
				}
			}
		} catch (JSONException e) {
			//error doesn't exist
		}
		
		String rnd, salt;
		int pbkdf2_rounds=0;
		try {
			// The session is stored before the login step, so the following "login" request
			// carries it as "ses".
			session=saltObj.getString("ses");
			rnd=saltObj.getString("rnd");
			salt=saltObj.getString("salt");
		} catch (JSONException e)
		{
			// A reply missing any of ses, rnd or salt is reported as an unknown user.
			return LoginResult.USERNAME_ERR;
		}
		
		
		try {
			// An absent or non-numeric value leaves 0, which selects the plain MD5 scheme below.
			pbkdf2_rounds=saltObj.getInt("pbkdf2_rounds");
		}
		catch(JSONException e)
		{
			//No pbkdf2 rounds
		}
		
		// First hash is MD5 over salt followed by password: salt "ab" and password "pw" hash the
		// string "abpw". Its hex form has 32 characters.
		byte[] pwmd5Bytes=DigestUtils.md5(salt+password);
		
		String pwmd5=new String(Hex.encodeHex(pwmd5Bytes));
		
		// With rounds given, the hex digest is replaced by PBKDF2-HMAC-SHA256 over the raw MD5
		// bytes. It uses the salt's bytes in the platform charset and the given rounds, and yields
		// 256 bits, written as 64 hex characters.
		if(pbkdf2_rounds>0)
		{
			PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
			generator.init(pwmd5Bytes, salt.getBytes(), pbkdf2_rounds);
			KeyParameter key = (KeyParameter) generator.generateDerivedMacParameters(256);
			pwmd5=new String(Hex.encodeHex( key.getKey() ));
		}
		
		// The token is MD5 over the server nonce rnd followed by the derived hex value; only this
		// token goes out as "password".
		String token=new String(Hex.encodeHex(DigestUtils.md5(rnd+pwmd5)));
		
		List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
		loginParams.add(new BasicNameValuePair("username", username));
		loginParams.add(new BasicNameValuePair("password", token));
		JSONObject loginObj=communicate("login", loginParams);
		
		if(loginObj==null)
		{
			return LoginResult.COMM_ERR;
		}
		
		boolean success;
		try {
			// The version is checked before "success", so an unsupported version reports
			// VERSION_ERR even for a wrong password. A missing api_version ends in the catch as
			// PASSWORD_ERR.
			apiVersion=loginObj.getInt("api_version");
			if(apiVersion!=1 && apiVersion!=2)
			{
				return LoginResult.VERSION_ERR;
			}
			success=loginObj.getBoolean("success");
			
			if(!success)
			{
				return LoginResult.PASSWORD_ERR;
			}
		} catch (JSONException e) {
			return LoginResult.PASSWORD_ERR;
		}
		
		return LoginResult.OK;
	}
	
	/**
	 * StringUtils.split drops empty segments, so "/c1//b7/" equals "c1/b7". No segments gives sa
	 * "", one gives the backups of that client, and two or more give files, e.g. "c1/b7/etc/x"
	 * sends backupid b7 and path "/etc/x". Returns null on a communication or JSON failure.
	 */
	public synchronized List<FileEntry> getFiles(String path) throws SSLCertificateException, AuthorizationRequiredException, LoginRequiredException
	{
		String[] items = StringUtils.split(path, '/');
		
		List<NameValuePair> fileParams = new ArrayList<NameValuePair>();
		String action;
		
		if(items.length==0)
		{
			action="";
		}
		else if(items.length==1)
		{
			action="backups";
			fileParams.add(new BasicNameValuePair("clientid", items[0]));
		}
		else
		{
			action="files";
			fileParams.add(new BasicNameValuePair("clientid", items[0]));
			fileParams.add(new BasicNameValuePair("backupid", items[1]));
			StringBuilder builtPath=new StringBuilder();
			if(items.length>2){
				for(int i=2;i<items.length;++i){
					builtPath.append('/');
					builtPath.append(items[i]);
				}
			} else {
				builtPath.append('/');
			}
			fileParams.add(new BasicNameValuePair("path", builtPath.toString()));
		}
		fileParams.add(new BasicNameValuePair("sa", action));
		
		JSONObject obj = communicate("backups", fileParams);
		
		if(obj==null)
		{
			return null;
		}
		
		try
		{
			// getInt throws when "error" is absent, which the catch treats as no error.
			if(obj.getInt("error")==1)
			{
				throw new LoginRequiredException();
			}
		}catch(JSONException e)
		{
			//Error doesn't exist
		}
		
		List<FileEntry> ret = new ArrayList<FileEntry>();
		

		try {
			// A root reply carries either "clients" or, for a server scoped to one client,
			// "backups".
			if(items.length==0 && obj.has("clients"))
			{
				JSONArray clients = obj.getJSONArray("clients");
				// With exactly one client the listing descends straight into its backups, so the
				// caller never sees a one-entry client list; their ids get the client prefix, as
				// they would in a root listing of backups.
				if(clients.length()==1){
					String clientid=clients.getJSONObject(0).getString("id");
					// The recursive call re-enters this synchronized method on the same thread,
					// which Java's reentrant monitors allow.
					ret = getFiles(clientid);
					for(int i=0;ret!=null && i<ret.size();++i)
					{
						if(!ret.get(i).id.equals(".."))
							ret.get(i).id=clientid+"/"+ret.get(i).id;
					}
				} else {
					for(int i=0;i<clients.length();++i)
					{
						JSONObject client=clients.getJSONObject(i);
						ret.add(new FileEntry(client.getString("id"), true, client.getString("name"), -1, null));
					}
				}
			}
			else if((items.length==0 && obj.has("backups")) || items.length==1)
			{
				JSONArray backups = obj.getJSONArray("backups");
				String idPrefix="";
				if(items.length!=0)
				{
					ret.add(new FileEntry("..", true, "..", -1, null));
				} else {
					idPrefix=obj.getString("clientid")+"/";
				}
				for(int i=0;i<backups.length();++i)
				{
					JSONObject backup=backups.getJSONObject(i);
					String backuptime;
					if(apiVersion==1)
						backuptime=backup.getString("backuptime");
					else
					{
						// Epoch seconds are turned into milliseconds and formatted with the
						// default-locale SimpleDateFormat pattern.
						Date backupdate = new Date(backup.getLong("backuptime")*1000);
						SimpleDateFormat dateFormat = new SimpleDateFormat();
						backuptime=dateFormat.format(backupdate);
					}
						
					ret.add(new FileEntry(idPrefix+ backup.getString("id"),
							true, backuptime, backup.getLong("size_bytes"), null));
				}
			}
			else
			{
				// File ids are bare names, so callers append them to the path they listed.
				JSONArray files = obj.getJSONArray("files");
				ret.add(new FileEntry("..", true, "..", -1, null));
				for(int i=0;i<files.length();++i)
				{
					JSONObject file = files.getJSONObject(i);
					// Directories get size 0, unlike the -1 of client and backup rows; "size" is
					// read only for files.
					long fileSize=0;
					if(!file.getBoolean("dir"))
					{
						fileSize=file.getLong("size");
					}
					String mod=null;
					if(file.has("mod")){
						long modint=file.getLong("mod");
						// A mod of 0 or less leaves mod null.
						if(modint>0){
							Date moddate = new Date(modint*1000);
							SimpleDateFormat dateFormat = new SimpleDateFormat();
							mod=dateFormat.format(moddate);
						}
					}
					ret.add(new FileEntry(file.getString("name"), file.getBoolean("dir"), file.getString("name"),
							fileSize, mod));
				}
			}
		} catch (JSONException e) {
			// Any missing or mistyped field discards the whole listing and returns null.
			ret=null;
		}
		
		return ret;
	}

	/**
	 * The last path segment is sent as "filter" with sa "zipdl", and the middle segments as
	 * "path". "c1/b7/etc/hosts" sends path "/etc", and "c1/b7/hosts" sends "/". Only the first zip
	 * entry is written, to outputDirPath plus its entry name. Failures return false rather than
	 * throwing, and the method is not synchronized.
	 */
	public Boolean downloadFile(String path, String outputDirPath, DownloadFileProgressCallback callback) {
		String[] items = StringUtils.split(path, '/');
		assert(items.length>=3);
		List<NameValuePair> fileParams = new ArrayList<NameValuePair>();
		fileParams.add(new BasicNameValuePair("clientid", items[0]));
		fileParams.add(new BasicNameValuePair("backupid", items[1]));
	
		StringBuilder builtPath=new StringBuilder();
		if(items.length>3){
			for(int i=2;i<items.length-1;++i){
				builtPath.append('/');
				builtPath.append(items[i]);
			}
		} else {
			builtPath.append('/');
		}
		fileParams.add(new BasicNameValuePair("path", builtPath.toString()));

		fileParams.add(new BasicNameValuePair("filter", items[items.length-1]));
		fileParams.add(new BasicNameValuePair("sa", "zipdl"));

		// Downloads are always GET, and getParams adds "ses" only in GET mode, so POST mode adds
		// it here.
		if(usePost)
		{
			fileParams.add(new BasicNameValuePair("ses", session));
		}

		HttpClient httpClient=getHttpClient();
		HttpGet httpGet=new HttpGet(serverurl+getParams("backups", fileParams));
		
		if(basicUsername.length()>0)
		{
			String credentials = basicUsername + ":" + basicPassword;
			String base64EncodedCredentials = Base64.encodeBase64String(credentials.getBytes());
	        httpGet.addHeader("Authorization", "Basic " + base64EncodedCredentials);
		}
		
		try {
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (entity != null){
				InputStream instream = entity.getContent();
				
				ZipInputStream zipInput=new ZipInputStream(new BufferedInputStream(instream));
				ZipEntry ze;
				// An empty archive returns false before any directory is created.
				if((ze=zipInput.getNextEntry())==null){
					return false;
				}
				File outputDir=new File(outputDirPath);
				// mkdir creates only the last level, so a missing parent directory gives false.
				if(!outputDir.isDirectory()){
					if(!outputDir.mkdir()){
						return false;
					}
				}
				File outputFile=new File(outputDir, ze.getName());
				// The entry name comes from the server, so an entry whose canonical path leaves
				// outputDir (for example "../x") is refused.
				if(!isInsideDir(outputDir, outputFile)){
					return false;
				}
				FileOutputStream fos=new FileOutputStream(outputFile);
				byte[] buffer=new byte[4096];
				int count;
				// Reads only the current entry; read returns -1 at that entry's end.
				while ((count=zipInput.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
					callback.newBytes(count);
				}
				zipInput.close();
				fos.close();
				return true;
				}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The appended separator keeps "/out" from
	 * matching the sibling "/out2/x".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if(!dirPath.endsWith(File.separator)){
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Builds a fresh keystore per call; load(null) initialises it empty, as required before
	 * setCertificateEntry. Any failure is rethrown unchecked.
	 */
	private SSLSocketFactory createAdditionalCertsSSLSocketFactory() 
    {
        try
        {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null);
            
            if(this.trustedCertificate!=null)
            {
            	ks.setCertificateEntry("trustedCertificate", this.trustedCertificate);
            }
            
            return new AdditionalCertsKeyStore(ks);
        }
        catch (Exception e) 
        {
            throw new RuntimeException(e);
        }
        
    }
	
	/**
	 * A new client per request, with a single-connection manager and 60-second connect and read
	 * timeouts. HTTPS on port 443 uses the factory that carries trustedCertificate.
	 */
	private HttpClient getHttpClient()
	{
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", createAdditionalCertsSSLSocketFactory(), 443));
		
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
		SingleClientConnManager cm = new SingleClientConnManager(params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}
	
	/**
	 * Builds the query string, e.g. action "salt", [username=bob], session "s1" in GET mode gives
	 * "?a=salt&username=bob&ses=s1". Null params with no session give "?a=login". "ses" is
	 * appended to the caller's own list, and action is not URL-encoded.
	 */
	private String getParams(String action, List<NameValuePair> params)
	{
		// With a session present, a null list is replaced so "ses" can still be sent.
		if(params==null && session.length()>0)
		{
			params=new ArrayList<NameValuePair>();
		}
		
		String paramString="";
		if(params!=null)
		{	
			if(session.length()>0 && !usePost)
			{
				params.add(new BasicNameValuePair("ses", session));
			}
			
			paramString=URLEncodedUtils.format(params, "utf-8");
		}
		
		return "?a="+action+(paramString.length()>0 ? "&"+paramString : "");
	}
	
	/**
	 * Sends one request and parses the body as a JSON object. It returns null for a missing or
	 * empty body and for protocol, I/O or JSON errors. It throws AuthorizationRequiredException on
	 * 401 and SSLCertificateException when the handshake failure carries one.
	 */
	private JSONObject communicate(String action, List<NameValuePair> params) throws SSLCertificateException, AuthorizationRequiredException
	{
		HttpClient httpClient=getHttpClient();		
		HttpGet httpGet=null;
		HttpPost httpPost=null;
		try {
			if(usePost)
			{
				List<NameValuePair> emptyParams=new ArrayList<NameValuePair>();
				// In POST mode the URL carries only the action, since getParams skips "ses" there,
				// and all parameters go into the form body.
				httpPost=new HttpPost(serverurl+getParams(action, emptyParams));
				if(params==null)
				{
					params=new ArrayList<NameValuePair>();
				}
				if(session.length()>0)
				{
					params.add(new BasicNameValuePair("ses", session));
				}
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params));
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
			else
			{
				httpGet=new HttpGet(serverurl+getParams(action, params));
			}
		} catch (IllegalArgumentException e) {
			return null;
		}
		
		if(basicUsername.length()>0)
		{
			String credentials = basicUsername + ":" + basicPassword;
			String base64EncodedCredentials = Base64.encodeBase64String(credentials.getBytes());
			if(httpGet!=null)
				httpGet.addHeader("Authorization", "Basic " + base64EncodedCredentials);
			else
				httpPost.addHeader("Authorization", "Basic " + base64EncodedCredentials);
				
		}
		
		try {
			HttpResponse response;
			if(httpGet!=null)
				response = httpClient.execute(httpGet);
			else
				response = httpClient.execute(httpPost);
			// The 401 status is checked before any body is read.
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_UNAUTHORIZED)
			{
				throw new AuthorizationRequiredException();
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
			    InputStream instream = entity.getContent();
			    StringWriter writer = new StringWriter();
			    IOUtils.copy(instream, writer, "utf-8");
			    instream.close();
			    String res=writer.toString();
			    
			    if(res.length()==0)
			    {
			    	return null;
			    }
			    else
			    {
			    	return new JSONObject(res);
			    }
			}
		
		} 
		catch(SSLHandshakeException e)
		{
			// Only an SSLCertificateException nested as the cause of a CertificateException is
			// rethrown; other handshake failures fall through to return null.
			if(e.getCause() instanceof CertificateException)
			{
				CertificateException ce = (CertificateException) e.getCause();
				if(ce.getCause() instanceof SSLCertificateException)
				{
					throw (SSLCertificateException) ce.getCause();
				}
			}
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Takes effect on the next request, since each request builds its own client and keystore.
	 */
	public void setTrustedCertificate(X509Certificate trustedCertificate) {
		this.trustedCertificate = trustedCertificate;
	}

	public String getBasicUsername() {
		return basicUsername;
	}

	public void setBasicUsername(String basicUsername) {
		this.basicUsername = basicUsername;
	}

	public String getBasicPassword() {
		return basicPassword;
	}

	public void setBasicPassword(String basicPassword) {
		this.basicPassword = basicPassword;
	}
	
}
