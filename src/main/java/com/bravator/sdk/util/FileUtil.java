/*
 * Ad records and config are turned into XML with the pojo-xml factory and written to one storage
 * location, picked again on every call. Saving an ad writes each of its images as its own file
 * named adID + index + ".cache", then writes the XML for the whole record list. Loading parses
 * that XML, then finds each ad's images again by listing files whose names start with the ad's ID.
 * Deleting an ad removes each file that matches the same prefix. The factory and the file names
 * are static and shared by all calls.
 */
package com.bravator.sdk.util;

import android.content.Context;
import android.os.Environment;

import com.bravator.sdk.model.AdvertisementProperties;
import com.bravator.sdk.model.CacheOfflineADs;
import com.bravator.sdk.model.OfflineADs;
import com.bravator.sdk.pojoxml.core.PojoXmlFactory;
import com.bravator.sdk.pojoxml.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the ad cache and config under /bravator/ on external storage when it is mounted,
 * otherwise in app-private files. Every read, write and search picks the location the same way.
 * Files saved under one mount state are not found under the other.
 */
public class FileUtil {

	/**
	 * One shared mapper serves every load and save.
	 */
	private static PojoXmlFactory factory = new PojoXmlFactory();
	/**
	 * Holds the XML of the cached ad records; image files sit beside it in the same location.
	 */
	private static String offlineAdsName = "ads.wq";
	/**
	 * Has a slash at each end so a plain file name can be appended directly, giving a path under
	 * the external storage root.
	 */
	private static String sdcardPath = "/bravator/";
	private static String offlineConfig = "cc.wq";

	/**
	 * 删除离线广告资料
	 * 
	 * @param adID
	 * @param context
	 */
	public static void DelOfflineAd(String adID, Context context) {
		// The match is by prefix, so adID "A1" finds "A10.cache" and "A11.cache" written by
		// SaveCacheAdver.
		List files = SearchFile(context, adID);
		for (Object name : files) {
			DeleteDataFile(name.toString(), context);
		}
	}

	/**
	 * 删除文件
	 * 
	 * @param file
	 * @param context
	 * @return
	 */
	private static Boolean DeleteDataFile(String file, Context context) {
		File f = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? new File(Environment.getExternalStorageDirectory(), sdcardPath + file) : context.getFileStreamPath(file);
		return f.delete();
	}

	/**
	 * 读取缓存广告信息
	 * 
	 * @param context
	 * @return
	 */
	public static CacheOfflineADs LoadCacheADs(Context context) {
		// This empty object is returned when the file is absent or when parsing or image loading
		// throws.
		CacheOfflineADs result = new CacheOfflineADs();
		try {
			// LoadFile gives null when the file does not exist on external storage or cannot be
			// opened or read internally.
			byte[] data = LoadFile(context, offlineAdsName);
			if (data != null) {
				// Uses the platform default charset, the same one getBytes uses when saving, so
				// the text round-trips on one device.
				String xml = new String(data);
				// If getPojo returns null, that null is returned as-is instead of the empty
				// default.
				result = (CacheOfflineADs) (factory.CreateCacheOfflineAds().getPojo(xml, CacheOfflineADs.class));
				// 如果实体不为空
				if (result != null) {
					// 试图加载，离线广告信息的，图片资源
					for (AdvertisementProperties ad : result.getOfflineADs()) {
						// Image bytes are not in the XML; they are found by file name, so their
						// order follows the directory listing and not the saved index.
						List files = SearchFile(context, ad.getAdID());
						// Each ad starts with a new empty list, so only images found on disk are
						// attached.
						ad.setImageList(new ArrayList<byte[]>());
						for (Object name : files) {
							byte[] img = LoadFile(context, name.toString());
							// Zero-length files are skipped.
							if (img.length > 0)
								ad.addImage(img);
						}
					}
				}
			}
			return result;
		} catch (Exception ex) {
			StringUtil.PrintExceptionStatck(ex);
		}
		return result;
	}

	/**
	 * Reads the whole app-private file into a buffer sized by available(); returns null when
	 * opening or reading fails.
	 */
	private static byte[] LoadDataFile(Context context, String file) {
		try (FileInputStream fis = context.openFileInput(file)) {
			// 获得图像的字符流
			byte[] buff = new byte[fis.available()];
			fis.read(buff);

			return buff;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each read goes through this same mount check, so it looks in the place SaveFile would write
	 * under the current mount state.
	 */
	private static byte[] LoadFile(Context context, String file) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))// 判断SD卡是否存在
			return LoadSDCardFile(sdcardPath + file);
		else
			return LoadDataFile(context, file);
	}

	/**
	 * 读取离线广告的配置资料
	 * 
	 * @param context
	 *            上下文
	 * @return
	 */
	public static OfflineADs LoadOfflineConfig(Context context) {
		OfflineADs result = new OfflineADs();
		try {
			byte[] data = LoadFile(context, offlineConfig);
			if (data != null) {
				String xml = new String(data);
				// Uses createPojoXml, the same mapper SaveOfflineConfig writes with.
				result = (OfflineADs) (factory.createPojoXml().getPojo(xml, OfflineADs.class));
			}
			return result;
		} catch (Exception ex) {
			StringUtil.PrintExceptionStatck(ex);
		}
		return result;
	}

	/**
	 * Returns null when the file does not exist or cannot be read.
	 */
	private static byte[] LoadSDCardFile(String file) {
		File sdCardDir = Environment.getExternalStorageDirectory();
		File sdFile = new File(sdCardDir, file);
		byte[] buff = null;
		if (sdFile.exists()) {
			try (FileInputStream fis = new FileInputStream(sdFile)) {
				// 获得图像的字符流
				buff = new byte[fis.available()];
				fis.read(buff);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return buff;
	}

	/**
	 * 保存离线广告资料
	 * 
	 * @param context
	 * @param newAds新加入的广告资料
	 */
	public static void SaveCacheADs(Context context, CacheOfflineADs newAds) {
		// Images are written before the record XML, and SaveCacheAdver catches its own failures,
		// so a failed image write does not stop the XML from being saved. A null newAds throws at
		// once, the outer catch takes it, and nothing is written.
		try {
			for (AdvertisementProperties ad : newAds.getOfflineADs()) {
				SaveCacheAdver(context, ad);
			}
			/*** 保存广告信息属性 ***/
			String xml = factory.createPojoXml().getXml(newAds);
			SaveFile(context, offlineAdsName, xml.getBytes());
		} catch (Exception ex) {
			StringUtil.PrintExceptionStatck(ex);
		}
	}

	private static void SaveCacheAdver(Context context, AdvertisementProperties ad) {
		try {
			if (ad.getImageList() != null) {
				// Holding the ad's monitor only keeps out other code that also synchronizes on
				// this same ad object.
				synchronized (ad) {
					int n = 0;
					for (byte[] img : ad.getImageList()) {
						// For adID "A1" with two images this writes "A10.cache" and "A11.cache".
						SaveFile(context, ad.getAdID() + n + ".cache", img);
						n++;
					}
				}
			}
		} catch (Exception ex) {
			StringUtil.PrintExceptionStatck(ex);
		}
	}

	private static void SaveDataFile(Context context, String file, byte[] buff) {
		// MODE_PRIVATE replaces any existing file of that name.
		try (FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE)) {
			fos.write(buff);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void SaveFile(Context context, String file, byte[] buff) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {// 判断SD卡是否存在
			File sdCardDir = Environment.getExternalStorageDirectory();
			File path = new File(sdCardDir, sdcardPath);
			// The folder is created before the first write; mkdirs does nothing if it already
			// exists.
			path.mkdirs();
			// A name such as "../x" resolves outside the folder and is refused. The exception is
			// caught by the public save methods, so that item is simply not stored.
			if (!isInsideFolder(path, new File(path, file))) {
				throw new IllegalArgumentException("File " + file + " is not inside " + path);
			}
			SaveSDCardFile(sdcardPath + file, buff);
		} else
			SaveDataFile(context, file, buff);
	}

	/**
	 * 保存配置资料
	 * 
	 * @param context
	 * @param config
	 *            配置实体
	 */
	public static void SaveOfflineConfig(Context context, OfflineADs config) {
		try {
			// Only a config with at least one AD entry is written, so an empty config leaves the
			// earlier file untouched.
			if (config != null)
				if (config.getAD().length > 0) {
					String xml = factory.createPojoXml().getXml(config);
					SaveFile(context, offlineConfig, xml.getBytes());
				}
		} catch (Exception ex) {
			StringUtil.PrintExceptionStatck(ex);
		}
	}

	/**
	 * Canonical paths resolve "..", so the check compares real locations. An IOException counts as
	 * outside, which makes SaveFile refuse the write.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			// The trailing separator stops a sibling such as /bravator2 from counting as inside
			// /bravator.
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	private static void SaveSDCardFile(String file, byte[] buff) {
		File sdCardDir = Environment.getExternalStorageDirectory();
		File sdFile = new File(sdCardDir, file);
		// FileOutputStream truncates an existing file before writing.
		try (FileOutputStream fos = new FileOutputStream(sdFile)) {
			fos.write(buff);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查找带adID的文件列表
	 * 
	 * @param context
	 * @param adID
	 * @return List
	 */
	private static List SearchDataFile(Context context, String adID) {
		List list = new ArrayList();
		// fileList returns only the names of this app's private files, with no paths.
		for (String file : context.fileList()) {
			if (file.startsWith(adID)) {
				list.add(file);
			}
		}
		return list;
	}

	/**
	 * 查找带adID的文件列表
	 * 
	 * @param context
	 * @param adID
	 * @return List
	 */
	private static List SearchFile(Context context, String adID) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))// 判断SD卡是否存在
			return SearchSDCardFile(adID);
		else
			return SearchDataFile(context, adID);
	}

	/**
	 * 查找带adID的文件列表
	 * 
	 * @param adID
	 * @return List
	 */
	private static List SearchSDCardFile(String adID) {
		List list = new ArrayList();
		File sdCardDir = Environment.getExternalStorageDirectory();
		File path = new File(sdCardDir, sdcardPath);
		// The folder is made by the first save, so before that there is nothing to list.
		String[] files = path.list();
		for (String file : files == null ? new String[0] : files) {
			if (file.startsWith(adID)) {
				list.add(file);
			}
		}
		return list;
	}

}
