/*
 * Uploads a local file to the File model and downloads it again by its stored id. save sends the
 * file as a multipart part and records the id and url from the reply, and asyncSave runs save
 * behind a jdeferred promise. download needs id to be set, by save or setId. It writes the reply
 * body into the same file by installing a response handler for one request only.
 */
package cn.sellelia.rest.sdk.model;

import cn.sellelia.rest.sdk.BaseModel;
import cn.sellelia.rest.sdk.async.AsyncCallBack;
import cn.sellelia.rest.sdk.http.HttpException;
import cn.sellelia.rest.sdk.http.HttpMethod;
import cn.sellelia.rest.sdk.http.ResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.json.JSONArray;
import org.json.JSONObject;

public class KWFile extends BaseModel {
	public static final String DEFAULT_NAME = "file";
	public static final String DEFAULT_MIME_TYPE = "multipart/form-data";
	private String id;
	private String url;
	private File file;
	/**
	 * Becomes the form field name of the binary part that save sends.
	 */
	private String fileName = DEFAULT_NAME;

	public KWFile(File file, String fileName) {
		super("File");
		this.file = file;
		this.fileName = fileName;
	}

	public KWFile(File file) {
		this(file, DEFAULT_NAME);
	}

	public Promise<KWFile, Throwable, Double> asyncSave() {

		return asyncWarp(new AsyncCallBack<KWFile, Throwable, Double, KWFile>() {

			@Override
			public void call(Deferred<KWFile, Throwable, Double> deferred, KWFile self) {
				try {
					// Any failure in save, including runtime JSON errors, rejects the promise
					// instead of being thrown to the caller.
					deferred.resolve(self.save());
				} catch (Exception e) {
					deferred.reject(e);
				}
			}
		});
	}

	public KWFile save() throws HttpException {
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create().addBinaryBody(fileName, file);

		// The entity must be set before sendRequest so the POST carries the multipart body, which
		// is why no data map is passed.
		setHttpEntity(entityBuilder.build());

		String result = sendRequest(HttpMethod.POST, "", null);
		JSONArray jsonArray = new JSONArray(result);
		// The reply is an array; only its first entry is read, and an empty array leaves id and
		// url unchanged.
		if (jsonArray.length() > 0) {
			JSONObject jsonObject = jsonArray.getJSONObject(0);

			setId(jsonObject.getString("name"));
			setUrl(jsonObject.getString("url"));
		}
		return this;
	}

	/**
	 * Fetches the stored file by this id and writes it into this file.
	 */
	public File download() throws HttpException {
		setResponseHandler(new ResponseHandler() {

			@Override
			public Object hanlde(HttpResponse response) {
				// On a non-200 reply nothing is written, yet download still returns the file
				// reference.
				if (response.getStatusLine().getStatusCode() != 200) {
					return null;
				}
				// buffered, so that sendRequest can still read the body
				try (FileOutputStream out = new FileOutputStream(file)) {
					BufferedHttpEntity entity = new BufferedHttpEntity(response.getEntity());
					response.setEntity(entity);
					entity.writeTo(out);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				return file;
			}
		});
		try {
			sendRequest(HttpMethod.GET, id, null);
		} finally {
			// Clearing the handler in finally keeps later requests on this model from writing into
			// the file, even after a failed request.
			setResponseHandler(null);
		}
		return file;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
