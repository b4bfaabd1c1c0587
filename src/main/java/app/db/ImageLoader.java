/*
 * Loads bitmaps for image views off the main thread, keeps them in a size-bounded in-memory cache,
 * and drops results for views that have since been bound to another URL. displayImage and
 * displayContactBadge record view → URL in a weak map, then either use a cache hit or queue a
 * LoadTask on a five-thread pool. The task decodes through fetchBitmap, caches the result and
 * posts a DisplayTask to the main handler, which checks the view's URL again before it sets the
 * bitmap or placeholder. Static helpers turn a file or picked content URI into a bitmap: PDFs go
 * through PdfRenderer, other images through ImageDecoder on API 28+ or BitmapFactory below, with
 * optional power-of-two downsampling.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.service.common.AppUtils;
import com.service.common.widgets.ButtonContact;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.cursorlist.ColorRes;
import app.cursorlist.DrawableRes;
import app.cursorlist.StringIds;
import app.share.FileUtils;
import app.util.AppMessenger;

public class ImageLoader {
	private final MemoryCache cache;
	/**
	 * Each view maps to the URL it should show now. Weak keys let views nobody else references
	 * drop out, and the synchronized wrapper matters because worker threads read the map.
	 */
	private final Map viewUrls;
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, and DisplayTask
	 * touches views through it, so the loader must be created on the main thread.
	 */
	private final Handler mainHandler;
	private final ExecutorService executor;
	private Context context;
	/**
	 * Target edge in pixels when fetchBitmap downsamples files; the default of 70 is replaced by
	 * the dimension-resource constructor.
	 */
	private int imageSize;

	{
		cache = new MemoryCache();
		viewUrls = Collections.synchronizedMap(new WeakHashMap());
		mainHandler = new Handler();
		imageSize = 70;
	}
	public ImageLoader(Context context) {
		this.context = context;
		// At most five decodes run at once; further tasks wait in the pool's queue.
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * The contact URI is assigned before any loading, so the badge is clickable while its
	 * placeholder shows. The three-argument LoadRequest sets contactKey, which sends fetchBitmap
	 * down the circle-bitmap path.
	 */
	private void loadContactBadge(QuickContactBadge view, String contactKey, String url) {
		viewUrls.put(view, url);
		view.setMode(ContactsContract.QuickContact.MODE_MEDIUM);
		view.assignContactUri(AppUtils.parseUriSafe(contactKey));
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			LoadRequest request = new LoadRequest(contactKey, url, view);
			executor.submit(new LoadTask(request));
			view.setImageResource(DrawableRes.contactPlaceholder);
		}
	}

	private void clearMemoryCache() {
		cache.clear();
	}

	/**
	 * Runs on a worker thread. Without a contact key the url is a file path, decoded with cut at
	 * imageSize; with one, ButtonContact builds the bitmap from the url string. An
	 * OutOfMemoryError empties the whole cache to free memory. Every failure returns null.
	 */
	private Bitmap fetchBitmap(LoadRequest request) {
		Bitmap bitmap = null;
		try {
			if (request.contactKey == null) {
				bitmap = decodeBitmap(context, FileUtils.FileTarget.fromPath(request.url), true, imageSize);
			} else {
				bitmap = ButtonContact.loadCircleBitmapFromString(context, request.url);
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			cache.clear();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return bitmap;
	}

	@SuppressLint("NewApi")
	private static Bitmap renderPdf(Context context, ParcelFileDescriptor pfd, boolean cut) {
		if (pfd == null) {
			return null;
		}
		PdfRenderer renderer = null;
		Bitmap bitmap = null;

		try {
			renderer = new PdfRenderer(pfd);
			int quality = cut ? PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY : PdfRenderer.Page.RENDER_MODE_FOR_PRINT;
			List<Bitmap> bitmaps = new ArrayList<>();
			int pageCount = renderer.getPageCount();
			int totalHeight = 0;
			int maxWidth = 0;
			for (int i = 0; i < pageCount; i++) {
				PdfRenderer.Page page = renderer.openPage(i);
				int width = page.getWidth();
				int height = page.getHeight();
				Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				page.render(bmp, null, null, quality);
				bitmaps.add(bmp);
				totalHeight += height;
				if (maxWidth < width) maxWidth = width;
				// PdfRenderer allows only one open page at a time, so each page is closed before
				// the next is opened.
				page.close();
			}
			if (pageCount == 1 || !cut) {
				bitmap = bitmaps.get(0);
			} else {
				bitmap = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				int y = 0;
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setStrokeWidth(AppUtils.dpToPx(context, 2.0f));
				paint.setColor(AppUtils.getColorCompat(context, ColorRes.pageDivider));
				paint.setStyle(Paint.Style.STROKE);
				for (Bitmap bmp : bitmaps) {
					canvas.drawBitmap(bmp, 0, y, null);
					// The divider is drawn after each later page, so it lies on that page's top
					// edge; y>0 skips the first page.
					if (y > 0) canvas.drawLine(0, y, maxWidth, y, paint);
					y += bmp.getHeight();
				}
			}
			bitmaps.clear();
		} catch (OutOfMemoryError e) {
			AppMessenger.showShortToastRes(context, StringIds.outOfMemory);
		} catch (Error e1) {
			AppMessenger.reportError(e1, context);
		} catch (Exception e2) {
			AppMessenger.reportException(e2, context);
		} finally {
			if (renderer != null) renderer.close();
		}
		return bitmap;
	}

	@SuppressLint("NewApi")
	public static Bitmap decodePdf(Context context, FileUtils.FileTarget target, boolean cut) {
		ParcelFileDescriptor descriptor = null;
		Bitmap bitmap = null;
		try {
			descriptor = (target.getPickUri() != null
					? context.getContentResolver().openFileDescriptor(target.getPickUri(), "r")
					: ParcelFileDescriptor.open(target.getFile(), ParcelFileDescriptor.MODE_READ_ONLY));
			bitmap = renderPdf(context, descriptor, cut);
		} catch (OutOfMemoryError e) {
			AppMessenger.showShortToastRes(context, StringIds.outOfMemory);
		} catch (Error e1) {
			AppMessenger.reportError(e1, context);
		} catch (Exception e2) {
			AppMessenger.reportException(e2, context);
		} finally {
			FileUtils.closeDescriptor(descriptor);
		}
		return bitmap;
	}

	@SuppressLint("NewApi")
	public static Bitmap decodeBitmap(Context context, FileUtils.FileTarget target, boolean cut, int size) {
		Bitmap bitmap = null;
		boolean hasPermission = target.ensureWritable(context, false);
		if (!hasPermission) return null;
		try {
			if (target.isPdf(context)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					bitmap = decodePdf(context, target, cut);
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					bitmap = decodeWithImageDecoder(context, target, cut, size);
				} else {
					bitmap = decodeWithBitmapFactory(context, target, cut, size);
				}
			}
		} catch (Exception e) {
			AppMessenger.reportException(e, context);
		}
		return bitmap;
	}

	@RequiresApi(api = Build.VERSION_CODES.P)
	private static Bitmap decodeWithImageDecoder(Context context, FileUtils.FileTarget target,
	                                             boolean cut, int size) {
		Bitmap bitmap = null;
		try {
			ImageDecoder.Source source = null;
			if (target.exists2(context) && target.getSize(context) > 0) {
				if (target.getPickUri() != null) {
					source = ImageDecoder.createSource(context.getContentResolver(), target.getPickUri());
				} else if (target.hasPickedFile() && target.getFile().isFile()) {
					source = ImageDecoder.createSource(target.getFile());
				}
			}
			if (source != null) {
				bitmap = cut
						? ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
					@Override
					public void onHeaderDecoded(@NonNull ImageDecoder decoder,
					                            @NonNull ImageDecoder.ImageInfo info,
					                            @NonNull ImageDecoder.Source source) {
						int width = info.getSize().getWidth();
						int height = info.getSize().getHeight();
						// The listener sees the encoded size before pixels are decoded. For
						// example, a 4000x3000 image with size 70 gets a sample size of 32 and
						// decodes to about 125x93.
						int sampleSize = calculateInSampleSize(width, height, size, size);
						decoder.setTargetSampleSize(sampleSize);
					}
				})
						: ImageDecoder.decodeBitmap(source);
			}
		} catch (OutOfMemoryError e) {
			AppMessenger.showShortToastRes(context, StringIds.outOfMemory);
		} catch (Error e) {
			AppMessenger.reportError(e, context);
		} catch (Exception e1) {
			AppMessenger.reportException(e1, context);
		}
		return bitmap;
	}

	private static Bitmap decodeWithBitmapFactory(Context context, FileUtils.FileTarget target,
	                                              boolean cut, int size) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (target.getPickUri() == null) {
				if (!target.isEmpty()) {
					if (cut) {
						BitmapFactory.decodeFile(target.getLastSegment(), options);
						// Calculate inSampleSize
						options = createSampleOptions(options, size);
						bitmap = BitmapFactory.decodeFile(target.getLastSegment(), options);
					} else {
						bitmap = BitmapFactory.decodeFile(target.getLastSegment());
					}
				}
			} else {
				if (cut) {
					inputStream = context.getContentResolver().openInputStream(target.getPickUri());
					BitmapFactory.decodeStream(inputStream, null, options);
					FileUtils.closeQuietly(inputStream);

					options = createSampleOptions(options, size);
					// The bounds pass has used up the first stream, so the URI is opened again for
					// the pixel pass.
					inputStream = context.getContentResolver().openInputStream(target.getPickUri());
					bitmap = BitmapFactory.decodeStream(inputStream, null, options);
					FileUtils.closeQuietly(inputStream);
				} else {
					bitmap = BitmapFactory.decodeStream(context.getContentResolver()
							.openInputStream(target.getPickUri()));
				}
			}
		} catch (OutOfMemoryError e) {
			AppMessenger.showShortToastRes(context, StringIds.outOfMemory);
		} catch (Error e) {
			AppMessenger.reportError(e, context);
		} catch (Exception e1) {
			AppMessenger.reportException(e1, context);
		} finally {
			// Closes the stream still held if an exception skipped the inline close.
			FileUtils.closeQuietly(inputStream);
		}
		return bitmap;
	}

	private static BitmapFactory.Options createSampleOptions(BitmapFactory.Options options, int size) {
		return createSampleOptionsForSize(options, size, size);
	}

	private static BitmapFactory.Options createSampleOptionsForSize(BitmapFactory.Options options,
	                                                                int reqWidth, int reqHeight) {
		// Fresh options leave inJustDecodeBounds false, so the second pass really decodes; only
		// inSampleSize carries over.
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		return opts;
	}

	/**
	 * Returns 1 when either request is not positive or the image already fits. Otherwise it
	 * doubles while half of each dimension divided by the current value stays at or above the
	 * request, so the result is never smaller than requested. Example: 300x200 with 70 halves to
	 * 150x100; 1 passes, then 100/2=50 fails, giving 2.
	 */
	private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			if (height > reqHeight || width > reqWidth) {
				final int halfHeight = height / 2;
				final int halfWidth = width / 2;
				// Calculate the largest inSampleSize value that is a power of 2 and keeps both
				// height and width larger than the requested height and width.
				while ((halfHeight / inSampleSize) >= reqHeight &&
						(halfWidth / inSampleSize) >= reqWidth) {
					inSampleSize *= 2;
				}
			}
		}
		return inSampleSize;
	}

	/**
	 * The view is tracked before the cache lookup, so an older pending load for this view is
	 * dropped when it finishes. On a miss the view is blanked, and since placeholderRes is 0 it
	 * stays blank if decoding fails.
	 */
	public void displayImage(String url, ImageView imageView) {
		trackView(url, imageView);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			LoadRequest request = new LoadRequest(url, imageView);
			executor.submit(new LoadTask(request));
			imageView.setImageBitmap(null);
		}
	}

	public void displayContactBadge(View view, String contactKey, String url) {
		// A view that is not a QuickContactBadge throws ClassCastException here.
		loadContactBadge((QuickContactBadge) view, contactKey, url);
	}

	public void trackView(String url, ImageView imageView) {
		viewUrls.put(imageView, url);
	}

	/**
	 * With every mapping gone, each in-flight task sees its view as reused and discards its
	 * result.
	 */
	public void clearCache() {
		viewUrls.clear();
		clearMemoryCache();
	}

	/**
	 * True when the view now maps to a different URL or to none at all. Views can be rebound at
	 * any moment, so this runs before fetching, after fetching, and again on the main thread.
	 */
	boolean isViewReused(LoadRequest request) {
		String url = (String) this.viewUrls.get(request.view);
		return url == null || !url.equals(request.url);
	}

	private class DisplayTask implements Runnable {
		Bitmap bitmap;
		LoadRequest request;

		public DisplayTask(Bitmap bitmap, LoadRequest request) {
			this.bitmap = bitmap;
			this.request = request;
		}

		public void run() {
			if (isViewReused(request)) return;
			if (bitmap != null) {
				request.view.setImageBitmap(bitmap);
			} else {
				LoadRequest r = request;
				int placeholder = r.placeholderRes;
				ImageView imageView = r.view;
				// 0 means plain image requests show nothing; contact requests carry the contact
				// placeholder instead.
				if (placeholder == 0) {
					imageView.setImageBitmap(null);
				} else {
					imageView.setImageResource(placeholder);
				}
			}
		}
	}

	/**
	 * An LRU cache bounded by bitmap bytes. The access-ordered LinkedHashMap (third argument true)
	 * moves an entry to the end on each get or put, so iteration starts at the least recently used
	 * one.
	 */
	class MemoryCache {
		private Map<String, Bitmap> entries;
		private long currentSize;
		private long maxSize;

		{
			entries = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
			currentSize = 0;
			// This starting limit is replaced at once by the constructor's quarter of the maximum
			// heap.
			maxSize = 1000 * 1000;
		}
		public MemoryCache() {
			setLimit(Runtime.getRuntime().maxMemory() / 4);
		}

		/**
		 * Evicts from the least recently used end until the total is at or below the limit.
		 * Example: limit 100 with entries of 60 then 50 bytes totals 110; removing the 60 leaves
		 * 50 and stops.
		 */
		private void trimToSize() {
			Log.i("MemoryCache", "cache size=" + currentSize + " length=" + entries.size());
			if (currentSize > maxSize) {
				// Iterating a synchronizedMap needs the map's own lock held by hand.
				synchronized (entries) {
					Iterator<Map.Entry<String, Bitmap>> iterator = entries.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Bitmap> entry = iterator.next();
						currentSize -= sizeOf(entry.getValue());
						iterator.remove();
						if (currentSize <= maxSize) break;
					}
				}
				Log.i("MemoryCache", "Clean cache. New size " + entries.size());
			}
		}

		public synchronized void clear() {
			try {
				entries.clear();
				currentSize = 0;
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * An absent key and a stored null both return null. Because of access order, each hit also
		 * marks the entry as most recent.
		 */
		public Bitmap get(String key) {
			try {
				if (!entries.containsKey(key))
					return null;
				Bitmap value = entries.get(key);
				return value;
			} catch (NullPointerException ex) {
				ex.printStackTrace();
				return null;
			}
		}

		long sizeOf(Bitmap b) {
			if (b == null) return 0;
			// Row bytes times height gives the pixel memory; a 100x100 ARGB_8888 bitmap has
			// 400-byte rows, so 40,000.
			return b.getRowBytes() * b.getHeight();
		}

		/**
		 * Replacing a key first subtracts the old bitmap's size, so currentSize stays the sum of
		 * what is stored. Null bitmaps count as 0 bytes.
		 */
		public synchronized void put(String key, Bitmap bitmap) {
			try {
				if (entries.containsKey(key)) {
					currentSize -= sizeOf(entries.get(key));
				}
				entries.put(key, bitmap);
				currentSize += sizeOf(bitmap);
				trimToSize();
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		public void setLimit(long limit) {
			maxSize = limit;
			double val = maxSize;
			Log.i("MemoryCache", "MemoryCache will use up to " + val / 1024. / 1024. + "MB");
		}
	}

	private class LoadTask implements Runnable {
		private LoadRequest request;

		LoadTask(LoadRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			try {
				// Skips decoding for views rebound while the task waited in the queue.
				if (isViewReused(request)) {
					return;
				}
				Bitmap bitmap = fetchBitmap(request);
				// The result is cached before the second check, so a later request for this URL
				// can hit even if this view moved on.
				cache.put(request.url, bitmap);
				if (isViewReused(request)) {
					return;
				}
				DisplayTask task = new DisplayTask(bitmap, request);
				// Views may only be changed on the main thread, so display is posted rather than
				// done here.
				mainHandler.post(task);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * A non-null contactKey selects the circle-bitmap path in fetchBitmap and the contact
	 * placeholder on failure.
	 */
	private class LoadRequest {
		public String contactKey;
		public String url;
		public ImageView view;
		public int placeholderRes;

		public LoadRequest(String url, ImageView view) {
			this.url = url;
			this.view = view;
			this.placeholderRes = 0;
		}

		public LoadRequest(String contactKey, String url, ImageView view) {
			this.contactKey = contactKey;
			this.url = url;
			this.view = view;
			this.placeholderRes = DrawableRes.contactPlaceholder;
		}
	}

	public ImageLoader(Context context, int imageSizeRes) {
		this(context);
		// getDimension returns pixels as a float, and the cast truncates it. This runs after
		// this(context), so it replaces the default of 70.
		imageSize = (int) context.getResources().getDimension(imageSizeRes);
	}
}
