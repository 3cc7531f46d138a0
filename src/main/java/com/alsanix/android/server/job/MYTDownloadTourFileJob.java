package com.alsanix.android.server.job;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.eo.object.MYTTourStopQuizAnswer;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.ProgressResponseBody;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTTourUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

/**
 * SimpleBackgroundJob to handle the download of a tour file in the background.
 */
public class MYTDownloadTourFileJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	private static final int TIMEOUT_IN_MILLIS = 1000 * 15; // 15 seconds
	private static final String EXTRA_TOURID = "extra_tourid";
	private static final String EXTRA_IS_FOR_UPDATE = "extra_is_for_update";

	public MYTDownloadTourFileJob() {
		super();
	}

	@Override
	public Boolean execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
		// getInt returns 0 when the key is absent, so the lookup below then depends on a tour with
		// id 0.
		final int tourID = bundle.getInt(EXTRA_TOURID);

		MYTTour tour = MYTApplication.getApplicationModel().getTour(tourID);
		if (tour == null) {
			throw new IllegalStateException("Cannot start MYTDownloadTourFileJob with null tour from model");
		}
		Boolean downloaded = execute(tour, stoppableProcess);
		// The static execute only ever returns true or false, so unboxing here cannot meet null.
		if (downloaded) {
			JSABroadcastSender.sendBroadcast(context, "event_downloaded_tour");
		}
		return downloaded;
	}

	/**
	 * Downloads and installs the given tour.
	 *
	 * @param tourParam The tour to download
	 * @param stoppableProcess The stoppable process
	 * @return Whether the download was successful
	 */
	public static Boolean execute(MYTTour tourParam, JSAStoppableProcess stoppableProcess) {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}
		Boolean returnVal = false;

		// Need to use a final local variable for this
		final MYTTour tour = tourParam;
		// Setup the progress listener to report progress to the model
		ProgressResponseBody.ProgressListener listener = new ProgressResponseBody.ProgressListener() {
			@Override
			public void update(long bytesRead, long contentLength, long initialByte, boolean done) {
				if (done) {
					// Completion sets 100 on the tour passed in, while intermediate updates use
					// the model's tour for the same version group.
					MYTApplication.getApplicationModel().setDownloadPercentage(100, tour);
				} else {
					MYTTour dbTour = MYTApplication.getApplicationModel().getTour(tour.mVersionGroupID);
					// bytesRead counts only this response, so initialByte adds back what was
					// already on disk. For example, 3000 saved plus 2000 read of a 10000
					// contentLength gives (5000 * 100) / 10000 = 50. Multiplying before dividing
					// keeps the long arithmetic from truncating to 0.
					int percent = (int) ((bytesRead + initialByte) * 100 / contentLength);
					MYTApplication.getApplicationModel().setDownloadPercentage(percent, dbTour);
				}
			}
		};

		try {
			// Setup the output file
			File destinationFile = MYTTourUtil.latestNormativeTourFile(tour);
			long destinationFileBytes = 0;
			// A non-empty leftover file from an earlier attempt is treated as resumable and
			// triggers a Range request.
			boolean partialContentSupported = destinationFile.length() > 0;
			if (partialContentSupported && destinationFile.exists()) {
				destinationFileBytes = destinationFile.length();
			}

			// This setups the HTTP GET request
			Request.Builder requestBuilder = new Request.Builder()
					.addHeader("User-Agent", MYTServerRequestUtil.buildUserAgentString(tour))
					.url(MYTTourUtil.getDownloadUrl(tour))
					.get();
			// This asks for everything from the saved length onward. For example, 4096 saved bytes
			// send "bytes=4096-".
			if (partialContentSupported) {
				requestBuilder.addHeader("Range", "bytes=" + destinationFileBytes + "-");
			}

			// Send the HTTP request
			OkHttpClient okHttpClient = MYTServerRequestUtil.createOkHttpClient();
			Response response;
			final long initialByte = destinationFileBytes;
			// The network interceptor wraps each response body so progress is reported as bytes
			// are read. newBuilder keeps the base client's settings.
			response = okHttpClient.newBuilder()
					.addNetworkInterceptor(new Interceptor() {
						@Override
						public Response intercept(Chain chain) throws IOException {
							Response originalResponse = chain.proceed(chain.request());
							return originalResponse.newBuilder()
									.body(new ProgressResponseBody(originalResponse.body(), listener, initialByte))
									.build();
						}
					})
					.build()
					.newCall(requestBuilder.build())
					.execute();

			// Check was the response was okay before we read the stream
			boolean success = response.code() == 200;
			// A 200 means the server sent the whole file, either because no Range was sent or
			// because it ignored the Range. A 206 means it honoured the Range. Anything else
			// aborts as an IOException, which is not reported to the crash reporter.
			boolean partial = response.code() == 206;
			if (!success && !partial) {
				throw new IOException("non-OK response code");
			}
			List<String> contentRangeValues = response.headers().values("Content-Range");
			String contentRangeValue = JSAArrayUtil.isEmpty(contentRangeValues) ? null : contentRangeValues.get(0);
			ContentRangeResponse contentRange = contentRangeValue != null ? ContentRangeResponse.parse(contentRangeValue) : null;
			// A 206 without a parsable Content-Range gives no way to know where the received bytes
			// belong in the file.
			if (partial && contentRange == null) {
				throw new IllegalStateException("range invalid");
			}

			// Read in the response from the server and write to disk
			long completeFileSize = contentRange != null ? contentRange.mLengthBytes : response.body().contentLength();
			// The total size comes from the Content-Range total when that header is present, else
			// from the body length, -1 when the server does not give it. For "bytes 4096-9999/10000"
			// it is 10000. A local file longer than that cannot be a prefix of the download.
			if (completeFileSize >= 0 && destinationFileBytes > completeFileSize) {
				throw new IllegalStateException("destination file length: ");
			}
			// Writing starts at the server's stated start, not at the local length. For a 200 it
			// is 0, so the file is rewritten from the beginning.
			final int start = contentRange != null ? contentRange.mFromBytes : 0;

			// Write the bytes from the stream to the destination file
			MYTTour model = MYTApplication.getApplicationModel().getTour(tour.mVersionGroupID);
			// The state moves from initialising to downloading only after the response has been
			// validated.
			model.setInitialisingDownload(false);
			model.setDownloading(true);
			MYTApplication.getApplicationModel().setDownloadPercentage(0, tour);
			JSABroadcastSender.sendBroadcast(MYTApplication.getContext(), "event_downloading_tour");
			int offset = start;
			int readCount;
			byte[] buffer = new byte[1024];
			// The stop flag is checked once per 1 KB chunk, so a stop takes effect within one
			// read.
			while (!stoppableProcess.isStopped()) {
				readCount = response.body().byteStream().read(buffer);
				// Hitting end of stream before offset reaches the full size, when that is known,
				// throws FileNotFoundException, an IOException, so the outer catch does not send it
				// to the crash reporter. The partial file stays on disk, and the next run resumes
				// from its length.
				if (readCount == -1 && completeFileSize >= 0 && offset != completeFileSize) {
					// Incomplete!
					throw new FileNotFoundException("input stream incomplete");
				} else if (readCount == -1) {
					break;
				}
				// A false result here means offset ran past the file's current length.
				boolean result = writeBytesToDisk(destinationFile, buffer, offset, readCount);
				if (!result) {
					throw new IllegalStateException("failure to write bytes to disk: " + destinationFile);
				}
				offset += readCount;
			}

			// A stopped job returns false without installing. The partial file stays for a later
			// resume, and the finally block still resets the percentage.
			if (stoppableProcess.isStopped())
				return false;

			boolean successfulResponse = response.isSuccessful();

			// At this point, we've downloaded the zip to the device, so start the unzip/install/db inflation
			boolean finishedAndSuccessfulDownload = successfulResponse && !stoppableProcess.isStopped();

			if (finishedAndSuccessfulDownload) {
				if (MYTApplication.isDebugging()) {
					Log.i("MYT", "Downloaded tour file to: " + destinationFile.getAbsolutePath());
				}

				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Download Finished - deleting old directories");
				}

				/*
					Here we're going to unzip the downloaded tour file
				 */
				model = MYTApplication.getApplicationModel().getTour(tour.mVersionGroupID);
				// Switching to installing before the long unzip and database work lets observers
				// show the new state through tourUpdated.
				model.setDownloading(false);
				model.setInstalling(true);
				MYTApplication.getApplicationModel().tourUpdated(model);
				// The size is sent in megabytes, as the analytics event value.
				sendGAEvent(MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_ACTION_INSTALL, MYTFileUtil.getFileSizeInMB(model.mSize), model.mVersionGroupID);
				// Delete the old tour directory
				File oldTourDir = MYTFileUtil.getTourStorageFolder(model.mVersionGroupID);
				// The previous install is removed before unzipping. Otherwise stale XML files from
				// an older version would still match the filename filters below and be loaded into
				// the database.
				if (oldTourDir.exists()) {
					JSAFileUtil.deleteFileOrDirectory(oldTourDir);
				}

				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Unzipping");
				}
				long startUnzip = System.currentTimeMillis();
				// Unzip failures are reported, the archive is deleted so that a retry downloads it
				// again, and the failure is rethrown so the tour is not installed.
				try {
					MYTFileUtil.unzip(destinationFile.getAbsolutePath(), oldTourDir);
				}
				catch (Exception zipEx) {
					if (MYTApplication.isDebugging()) {
						JSALogUtil.e("Error Unzipping");
					}
					zipEx.printStackTrace();
					List<String> customData = new ArrayList<String>();
					customData.add("Error unzipping downloaded tour file");
					customData.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);
					if (model != null) {
						customData.add("Tour Name: " + model.mName);
						customData.add("Tour ID: " + model.mID);
						customData.add("Tour Latest Version: " + model.mLatestVersion);
						customData.add("Tour Current Version: " + model.mCurrentVersion);
					}
					MYTRaygunUtil.sendException(zipEx, customData);
					destinationFile.delete();
					throw zipEx;
				}

				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Unzipping finished - " + (System.currentTimeMillis() - startUnzip));
				}

				// cleanup: delete the downloaded tour archive
				destinationFile.delete();
				// Date fields in the XML files are read and written with MYTTourStop.DATE_FORMAT
				// through this registry.
				//create RegistryMatcher
				RegistryMatcher matcher = new RegistryMatcher();
				//bind all the classes as normal with the Transform for
				//the specific field or element
				Transform<Date> dateTransform = new DateFormatTransformer(MYTTourStop.DATE_FORMAT);
				matcher.bind(Date.class, dateTransform);
				Serializer serializer = new Persister(matcher);

				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Started updating - tour");
				}
				long startTour = System.currentTimeMillis();
				// Deserialise the files/update the db
				MYTTour tourFromTourXML = null;
				// listFiles returns null when the folder does not exist, for example after an
				// archive without entries. The for-each loop then throws and ends in the outer catch.
				File[] tourFiles = oldTourDir.listFiles(new MYTFileUtil.TourFilenameFilter());
				for (File file : tourFiles) {
					try {
						tourFromTourXML = serializer.read(MYTTour.class, file);
						// Apply the tour settings from tour.xml to the model
						model.mZoomMin = tourFromTourXML.mZoomMin;
						model.mZoomMax = tourFromTourXML.mZoomMax;
						model.mMapType = tourFromTourXML.mMapType;
						model.mKeypadEnabled = tourFromTourXML.mKeypadEnabled;
						model.mKeypadNumDigits = tourFromTourXML.mKeypadNumDigits;
						// cleanup: delete the deserialised file
						file.delete();
					} catch (Exception e) {
						if (MYTApplication.isDebugging()) {
							Log.e("MYT", "There was an error deserializing file: " + file.getAbsoluteFile() + " - " + e.getMessage());
						}
						List<String> customData = new ArrayList<String>();
						customData.add("Error creating UpdatedTour (from tour.xml)");
						customData.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);
						if (model != null) {
							customData.add("Tour Name: " + model.mName);
							customData.add("Tour ID: " + model.mID);
							customData.add("Tour Latest Version: " + model.mLatestVersion);
							customData.add("Tour Current Version: " + model.mCurrentVersion);
						}
						MYTRaygunUtil.sendException(e, customData);
					}
				}
				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Finished updating - tour - " + (System.currentTimeMillis() - startTour));
				}

				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Starting creating - polylines");
				}
				long startPolylines = System.currentTimeMillis();
				MYTPolyline polyline = null;
				List<MYTPolyline> polylineList = new ArrayList<MYTPolyline>();
				File polylineFiles[] = oldTourDir.listFiles(new MYTFileUtil.PolylineFilenameFilter());
				for (File file : polylineFiles) {
					try {
						polyline = null;
						polyline = serializer.read(MYTPolyline.class,file);
						polyline.setTour(model);
						polylineList.add(polyline);
						file.delete();
					} catch (Exception e) {
						if (MYTApplication.isDebugging()) {
							Log.e("MYT", "There was an error deserializing file: " + file.getAbsoluteFile() + " - " + e.getMessage());
						}
						List<String> customData = new ArrayList<String>();
						customData.add("Error creating Polyline");
						customData.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);
						if (model != null) {
							customData.add("Tour Name: " + model.mName);
							customData.add("Tour ID: " + model.mID);
							customData.add("Tour Latest Version: " + model.mLatestVersion);
							customData.add("Tour Current Version: " + model.mCurrentVersion);
						}
						if (polyline != null) {
							customData.add("Polyline ID: " + polyline.mID);
						}
						MYTRaygunUtil.sendException(e, customData);
					}
				}
				// lets insert or update the polylines
				Dao<MYTPolyline, Integer> polylineTable = MYTApplication.getDbHelper().getTable(MYTPolyline.class);
				insertOrUpdatePolylines(polylineList, polylineTable);
				JSALogUtil.currentMethod("Finished creating - polylines - " + (System.currentTimeMillis() - startPolylines));

				JSALogUtil.currentMethod("Started creating - stops");
				long startStops = System.currentTimeMillis();
				MYTTourStop tourStop = null;
				List<MYTTourStop> stopList = new ArrayList<MYTTourStop>();
				File stopFiles[] = oldTourDir.listFiles(new MYTFileUtil.PointFilenameFilter());
				for (File file : stopFiles) {
					try {
						tourStop = null;
						tourStop = serializer.read(MYTTourStop.class, file);
						tourStop.setTour(model);
						tourStop.setTourVersionGroupId(model.mVersionGroupID);
						stopList.add(tourStop);
						file.delete();
					} catch (Exception e) {
						if (MYTApplication.isDebugging()) {
							Log.e("MYT", "There was an error deserializing file: " + file.getAbsoluteFile() + " - " + e.getMessage());
						}
						List<String> customData = new ArrayList<String>();
						customData.add("Error creating TourStop");
						customData.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);
						if (model != null) {
							customData.add("Tour Name: " + model.mName);
							customData.add("Tour ID: " + model.mID);
							customData.add("Tour Latest Version: " + model.mLatestVersion);
							customData.add("Tour Current Version: " + model.mCurrentVersion);
						}
						if (tourStop != null) {
							customData.add("Stop ID: " + tourStop.getId());
							customData.add("Stop VersionGroupID: " + tourStop.getVersionGroupId());
						}
						MYTRaygunUtil.sendException(e, customData);
					}
				}
				// Parent links are made only after every stop file is parsed, so a child may
				// appear before its parent in any file order.
				Collections.sort(stopList);
				// Link stops to their parent stops
				for (MYTTourStop tStop : stopList) {
					if (tStop.hasParentStop()) {
						// A missing parent leaves the stop unlinked and is logged only in debug
						// builds.
						MYTTourStop parentStop = getTourStopForId(tStop.getParentStopId(), stopList);
						if (parentStop != null) {
							tStop.setParentStop(parentStop);
						} else {
							if (MYTApplication.isDebugging()) {
								JSALogUtil.e("MISSING parentStop: " + tStop.getParentStopId());
							}
						}
					}
				}
				// Now do the update/insert on the objects
				Dao<MYTTourStop, Integer> tourTable = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
				// Stops are saved after their parent links are set and before the quiz answers and
				// attachments that reference them.
				insertOrUpdateTourStops(stopList, tourTable);
				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Finished creating - stops - " + (System.currentTimeMillis() - startStops));
				}
				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Started creating - quiz answers");
				}
				long startQuizAnswers= System.currentTimeMillis();
				// Make the quiz answers
				List<MYTTourStopQuizAnswer> quizAnswers = new ArrayList<MYTTourStopQuizAnswer>();
				// Quiz answers arrive nested inside each stop's XML. Each gets a back-reference to
				// its stop before it is saved.
				for (MYTTourStop tStop : stopList) {
					if (!tStop.getQuizAnswers().isEmpty()) {
						for (MYTTourStopQuizAnswer answer : tStop.getQuizAnswers()) {
							answer.setTourStop(tStop);
							quizAnswers.add(answer);
						}
					}
				}

				//now lets put all the answers into the db
				Dao<MYTTourStopQuizAnswer, Integer> tourStopAnswerDao = MYTApplication.getDbHelper().getTable(MYTTourStopQuizAnswer.class);
				insertOrUpdateQuizAnswers(quizAnswers, tourStopAnswerDao);
				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Finished creating - quiz answers - " + (System.currentTimeMillis() - startQuizAnswers));
				}

				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Started creating - attachments");
				}
				long startAttachments = System.currentTimeMillis();
				// Make the attachments
				MYTTourStopAttachment tourStopAttachment = null;
				List<MYTTourStopAttachment> attachmentList = new ArrayList<MYTTourStopAttachment>();
				File attachmentFiles[] = oldTourDir.listFiles(new MYTFileUtil.AttachmentFilenameFilter());
				for (File file : attachmentFiles) {
					try {
						tourStopAttachment = null;
						tourStopAttachment = serializer.read(MYTTourStopAttachment.class,file);
						// If the stop id is not among the parsed stops, tourStopForId is null and
						// getFilePath throws; that is reported by the catch. The attachment has
						// already been added to attachmentList by then, so it is still saved.
						MYTTourStop tourStopForId = getTourStopForId(tourStopAttachment.getTourStopId(), stopList);
						tourStopAttachment.setTourStop(tourStopForId);
						attachmentList.add(tourStopAttachment);

						String path = tourStopForId.getFilePath(tourStopAttachment);
						if (tourStopAttachment.isImage() || tourStopAttachment.isLocalVideo() || tourStopAttachment.isAudio()) {
							if (tourStopAttachment.isImage() || tourStopAttachment.isLocalVideo()) {
								BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
								// inJustDecodeBounds reads only the dimensions without allocating
								// pixels. If the file cannot be decoded, outWidth and outHeight
								// are left at -1, and those are stored.
								bitmapOptions.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(path, bitmapOptions);
								int width = bitmapOptions.outWidth;
								int height = bitmapOptions.outHeight;
								tourStopAttachment.setWidth(width);
								tourStopAttachment.setHeight(height);
							} else if (tourStopAttachment.isAudio()) {
								MediaMetadataRetriever retriever = new MediaMetadataRetriever();
								try {
									retriever.setDataSource(path);
									// The duration metadata is in milliseconds. A missing value makes
									// parseInt throw NumberFormatException, which is reported by the
									// generic catch below.
									int millis = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
									tourStopAttachment.setAudioDuration(millis);
								} finally {
									retriever.release();
								}
							}
							// Rename local .avi videos to .mp4
							if (tourStopAttachment.isLocalVideo()) {
								String filePath = tourStopForId.getAbsoluteFilePath(tourStopAttachment);
								if (filePath.contains(".avi")) {
									File aviFile = new File(filePath);
									aviFile.renameTo(new File(filePath.replace(".avi", ".mp4")));
									tourStopAttachment.setFilename(tourStopAttachment.getFilename().replace(".avi", ".mp4"));
								}
							}
						}
						// cleanup: delete the deserialised file
						file.delete();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						if (MYTApplication.isDebugging()) {
							Log.e("MYT", "There was an error deserializing file: " + file.getAbsoluteFile() + " - " + e.getMessage());
						}
						List<String> customData = new ArrayList<String>();
						customData.add("Error creating Attachment");
						customData.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);
						if (model != null) {
							customData.add("Tour Name: " + model.mName);
							customData.add("Tour ID: " + model.mID);
							customData.add("Tour Latest Version: " + model.mLatestVersion);
							customData.add("Tour Current Version: " + model.mCurrentVersion);
						}
						if (tourStopAttachment != null) {
							customData.add("Attachment ID: " + tourStopAttachment.getAttachmentId());
							customData.add("Attachment StopID: " + tourStopAttachment.getTourStopId());
						}
						MYTRaygunUtil.sendException(e, customData);
					}
				}
				Dao<MYTTourStopAttachment, Integer> attachmentTable = MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class);
				insertOrUpdateTourStopAttachments(attachmentList, attachmentTable);
				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("Finished creating - attachments - " + (System.currentTimeMillis() - startAttachments));
				}

				for (MYTTourStop tourStopFromXML : stopList) {
					MYTTourStop stopFromDatabase = tourTable.queryForSameId(tourStopFromXML);

				}

				// Get the tile file extension
				try {
					// The extension comes from the first entry in the tiles folder, starting at
					// its first dot. "12_3.png" gives ".png", while "a.b.png" gives ".b.png". A
					// name without a dot makes substring throw, which is reported below.
					File tileFolder = new File(oldTourDir, "tiles");
					if (tileFolder.exists() && tileFolder.isDirectory()) {
						String[] tileFiles = tileFolder.list();
						if (tileFiles.length > 0) {
							String tileFile = tileFiles[0];
							String fileExtension = tileFile.substring(tileFile.indexOf("."), tileFile.length());
							model.mTileFileExtension = fileExtension;
						}
					}
				}
				catch (Exception tileException) {
					if (MYTApplication.isDebugging()) {
						Log.e("MYT", "There was an error getting tile file extension: " + tileException.getMessage());
					}
					List<String> customData = new ArrayList<String>();
					customData.add("Error getting tile file extension");
					customData.add("Param Tour VersionGroupID: " + tour.mVersionGroupID);
					if (model != null) {
						customData.add("Tour Name: " + model.mName);
						customData.add("Tour ID: " + model.mID);
						customData.add("Tour Latest Version: " + model.mLatestVersion);
						customData.add("Tour Current Version: " + model.mCurrentVersion);
					}
					MYTRaygunUtil.sendException(tileException, customData);
				}

				model.setInstalling(false);
				model.mDownloaded = true;
				// A completed install makes the latest version and size the current ones.
				model.mCurrentVersion = model.mLatestVersion;
				model.mCurrentSize = model.mSize;
				// Save the tour and reload it from the database
				Dao<MYTTour, Integer> tourDao = MYTApplication.getDbHelper().getTable(MYTTour.class);
				// The tour is saved first, then read back and republished. setTours receives only
				// top-level tours (parent_tour null), ordered by position.
				tourDao.createOrUpdate(model);
				MYTTour syncdTour = tourDao.queryForSameId(model);
				QueryBuilder<MYTTour, Integer> toursQueryBuilder = tourDao.queryBuilder();
				List<MYTTour> toursFromDB = toursQueryBuilder.orderBy("position", true).where().isNull("parent_tour").query();
				MYTApplication.getApplicationModel().setTours(toursFromDB, true);
				MYTApplication.getApplicationModel().tourUpdated(syncdTour);
				returnVal = true;
			} else {
				// Download failed
				if (MYTApplication.isDebugging()) {
					Log.e("MYT", "The download failed: " + tour.mName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (MYTApplication.isDebugging()) {
				JSALogUtil.e("The download failed: " + tour.mName);
			}
			MYTTour model = MYTApplication.getApplicationModel().getTour(tour.mVersionGroupID);
			// Network-level failures (IOException) are not reported. Everything else is sent to
			// the crash reporter with whichever tour data is available.
			if (!(e instanceof IOException)) {
				List<String> customData = new ArrayList<String>();
				customData.add("Downloading Tour VersionGroupID: " + tour.mVersionGroupID);
				if (model != null) {
					customData.add("Model tour");

					customData.add("Downloading Tour Name: " + model.mName);
					customData.add("Downloading Tour ID: " + model.mID);
					customData.add("Downloading Tour Latest Version: " + model.mLatestVersion);
					customData.add("Downloading Tour Current Version: " + model.mCurrentVersion);
				}
				else {
					customData.add("Param tour");

					customData.add("Downloading Tour Name: " + tour.mName);
					customData.add("Downloading Tour ID: " + tour.mID);
					customData.add("Downloading Tour Latest Version: " + tour.mLatestVersion);
					customData.add("Downloading Tour Current Version: " + tour.mCurrentVersion);
				}
				MYTRaygunUtil.sendException(e, customData);
			}
			// The flags are reset on the model's tour, the one that is published.
			MYTTour failed = model != null ? model : tour;
			failed.setInitialisingDownload(false);
			failed.setDownloading(false);
			failed.setInstalling(false);
			MYTApplication.getApplicationModel().tourUpdated(model);
		} finally {
			/* Ensure that the download percentage is set back to -1 */
			MYTApplication.getApplicationModel().setDownloadPercentage(-1, tour);
		}

		return returnVal;
	}

	/**
	 * Writes the given bytes to the given destination file from the given offset.
	 *
	 * @param destinationFile The destination file to write the bytes to
	 * @param bytes The array of bytes to write to the file
	 * @param offset The offset we need to write the bytes from in the destination file.  If the
	 * offset is greater than the destination file length the method returns false!
	 * @param readCount The number of bytes to write
	 * @return Confirmation of whether the write succeeded (true) or failed (false).
	 */
	private static boolean writeBytesToDisk(File destinationFile, byte[] bytes, int offset, int readCount) throws IOException {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes invalid");
		} else if (offset < 0) {
			throw new IllegalArgumentException("invalid offset: " + offset);
		} else if (readCount < 0) {
			throw new IllegalArgumentException("invalid count: " + readCount);
		}

		// Writes must stay contiguous. With no file, only offset 0 is accepted. With a 4096-byte
		// file, offset 4096 appends, a lower offset overwrites, and 5000 is refused because it
		// would leave a gap.
		if (!destinationFile.exists() && offset != 0) {
			return false;
		}
		if (offset > destinationFile.length()) {
			return false;
		}

		// The file is opened and closed for every chunk, so no handle stays open if the loop exits
		// by exception.
		RandomAccessFile randomAccessFile = new RandomAccessFile(destinationFile, "rw");
		try {
			randomAccessFile.seek(offset);
			randomAccessFile.write(bytes, 0, readCount);
		} finally {
			randomAccessFile.close();
		}

		return true;
	}

	/**
	 * Gets the {@link MYTTourStop} within the given list for the given id.
	 *
	 * @param id The id to retrieve the {@link MYTTourStop} for
	 * @param stops The list of {@link MYTTourStop}s to retrieve the {@link MYTTourStop} from
	 * @return The {@link MYTTourStop} for the given id within the given list.  {@code null} if not found.
	 */
	private static MYTTourStop getTourStopForId(long id, List<MYTTourStop> stops) {
		Iterator<MYTTourStop> iterator = stops.iterator();
		while (iterator.hasNext()) {
			MYTTourStop stop = iterator.next();
			// The first stop with a matching id wins, in the list's current order.
			if (stop.getId() == id) {
				return stop;
			}
		}

		return null;
	}

	/**
	 * A failing row is logged and skipped, so one bad record does not stop the rest from being
	 * saved. The other insertOrUpdate methods follow the same rule.
	 */
	private static void insertOrUpdateTourStops(List<MYTTourStop> tourStops, Dao<MYTTourStop, Integer> table) {
		Iterator<MYTTourStop> stopIterator = tourStops.iterator();
		while (stopIterator.hasNext()) {
			MYTTourStop stop = stopIterator.next();
			try {
				table.createOrUpdate(stop);
			} catch (Exception e) {
				Log.e("MYT", "Unable to insert new tour stop (" + stop.getName() + ":" + stop.getId() + ") into database.", e);
			}
		}
	}

	private static void insertOrUpdateTourStopAttachments(List<MYTTourStopAttachment> attachments, Dao<MYTTourStopAttachment,Integer> attachmentTable) {
		Iterator<MYTTourStopAttachment> stopIterator = attachments.iterator();
		while (stopIterator.hasNext()) {
			MYTTourStopAttachment attachment = stopIterator.next();
			try {
				attachmentTable.createOrUpdate(attachment);
			} catch (Exception e) {
				Log.e("MYT", "Unable to insert new tour stop attachment (" + attachment.getAttachmentId() + ":" + attachment.getAttachmentId() + ") into database.", e);
			}
		}
	}

	private static void insertOrUpdatePolylines(List<MYTPolyline> polylines, Dao<MYTPolyline, Integer> polylineTable) {
		Iterator<MYTPolyline> polylinesIterator = polylines.iterator();
		while (polylinesIterator.hasNext()) {
			MYTPolyline polyline = polylinesIterator.next();
			try {
				polylineTable.createOrUpdate(polyline);
			} catch (Exception e) {
				Log.e("MYT", "Unable to insert new polyline (" + polyline.mID + ") into database.", e);
			}
		}
	}

	private static void insertOrUpdateQuizAnswers(List<MYTTourStopQuizAnswer> answers, Dao<MYTTourStopQuizAnswer, Integer> answersTable) {
		Iterator<MYTTourStopQuizAnswer> answerIterator = answers.iterator();
		while (answerIterator.hasNext()) {
			MYTTourStopQuizAnswer answer = answerIterator.next();
			try {
				answersTable.createOrUpdate(answer);
			} catch (Exception e) {
				Log.e("MYT", "Unable to insert new quiz answer (" + answer.getId() + ") into database.", e);
			}
		}
	}

	@Override
	public Boolean handleException(Context context, Bundle params, Exception ex, Handler responseHandler, JSAStoppableProcess stoppableProcess) {
		// log exception to raygun
		ex.printStackTrace();

		// This mainly receives exceptions thrown by execute(Context, Bundle, ...) itself, such as
		// the missing-tour case, because the static execute catches its own.
		MYTRaygunUtil.sendException(ex);
		return null;
	}

	/**
	 * Builds the params for this job.
	 *
	 * @param tour The tour to download
	 * @return The bundle with the correct parameters
	 */
	public static Bundle buildBundle(MYTTour tour) {
		Bundle params = new Bundle();
		params.putInt(EXTRA_TOURID, tour.mVersionGroupID);
		return params;
	}

	/**
	 * Builds the params for this job.
	 *
	 * @param tourId The tour id to download
	 * @return The bundle with the correct parameters
	 */
	public static Bundle buildBundle(Integer tourId) {
		Bundle params = new Bundle();
		// This int key is what execute(Context, Bundle, ...) reads back with getInt.
		params.putInt(EXTRA_TOURID, tourId);
		return params;
	}

	private static void sendGAEvent(String action, long sizeMb, int tourId) {
		Context context = MYTApplication.getContext();
		// This builds a label such as "/app/<app_id>/tour/42/download".
		String label = String.format(MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_LABEL, context.getString(R.string.app_id), tourId);
		MYTGoogleAnalyticsUtil.sendEvent(MYTGoogleAnalyticsUtil.TOUR_DOWNLOAD_CATEGORY, action, label, sizeMb);
	}

	public static class ContentRangeResponse {

		/**
		 * Pattern for extracting the range components from the Content-Range response header.
		 */
		private static final Pattern CONTENT_RANGE_RESPONSE_HEADER_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

		/**
		 * The start of the range in bytes
		 */
		public final int mFromBytes;

		/**
		 * The end of the range in bytes
		 */
		public final int mToBytes;

		/**
		 * The total number of bytes in the byte stream
		 */
		public final int mLengthBytes;

		/**
		 * Constructor
		 *
		 * @param fromBytes The start of the range in bytes
		 * @param toBytes The end of the range in bytes
		 * @param lengthBytes The total number of bytes in the byte stream
		 */
		public ContentRangeResponse(int fromBytes, int toBytes, int lengthBytes) {
			super();
			this.mFromBytes = fromBytes;
			this.mToBytes = toBytes;
			this.mLengthBytes = lengthBytes;
		}

		/**
		 * Parses the given Content-Range header value.
		 */
		public static ContentRangeResponse parse(String contentHeaderValue) {
			Matcher matcher = CONTENT_RANGE_RESPONSE_HEADER_PATTERN.matcher(contentHeaderValue);
			if (!matcher.matches()) {
				throw new IllegalArgumentException();
			}
			final int rangeFrom = Integer.parseInt(matcher.group(1));
			final int rangeTo = Integer.parseInt(matcher.group(2));
			final int totalBytes = Integer.parseInt(matcher.group(3));
			return new ContentRangeResponse(rangeFrom, rangeTo, totalBytes);
		}

	}

	/**
	 * Class to control the serialising date field behaviour.
	 */
	public static class DateFormatTransformer implements Transform<Date> {

		private DateFormat dateFormat;

		public DateFormatTransformer(DateFormat dateFormat) {
			super();
			this.dateFormat = dateFormat;
		}

		@Override
		public Date read(String value) throws Exception {
			// Unparseable text throws here, which fails deserialisation of that file; the caller's
			// catch reports it.
			return dateFormat.parse(value);
		}

		@Override
		public String write(Date value) throws Exception {
			return dateFormat.format(value);
		}

	}
}
