/*
 * Maps file extensions to icon drawables. The constructor loads every drawable from resources once
 * and shares each instance among all the extensions in its group. getIcon looks an extension up
 * with an exact, case-sensitive match and falls back to the generic file icon when nothing
 * matches.
 */
package it.zab.bert.witransfer.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import it.zab.bertolamidev.witransfer_free.R;

import java.util.HashMap;

public class IconProvider {

	/**
	 * Keys are extension strings without a dot and are lowercase except "JPG". So "jpg" and "JPG"
	 * both match, but "PNG" falls back to the default icon.
	 */
	private HashMap<String, Drawable> icons = new HashMap<String, Drawable>();

	private Drawable defaultIcon;

	public IconProvider(Context context) {
		// This icon is also the fallback for any unknown extension.
		defaultIcon = context.getResources().getDrawable(R.mipmap.ic_file);
		Drawable mp3 = context.getResources().getDrawable(R.mipmap.ic_mp3);
		Drawable video = context.getResources().getDrawable(R.mipmap.ic_video);
		Drawable audio = context.getResources().getDrawable(R.mipmap.ic_audio);
		Drawable image = context.getResources().getDrawable(R.mipmap.ic_immagine);
		Drawable doc = context.getResources().getDrawable(R.mipmap.ic_doc);
		Drawable docx = context.getResources().getDrawable(R.mipmap.ic_docx);
		Drawable xls = context.getResources().getDrawable(R.mipmap.ic_xls);
		Drawable xlsx = context.getResources().getDrawable(R.mipmap.ic_xlsx);
		Drawable ppt = context.getResources().getDrawable(R.mipmap.ic_ppt);
		Drawable pptx = context.getResources().getDrawable(R.mipmap.ic_pptx);
		Drawable pdf = context.getResources().getDrawable(R.mipmap.ic_pdf);
		Drawable txt = context.getResources().getDrawable(R.mipmap.ic_txt);
		Drawable vcf = context.getResources().getDrawable(R.mipmap.ic_vcf);
		Drawable jar = context.getResources().getDrawable(R.mipmap.ic_jar);
		Drawable apk = context.getResources().getDrawable(R.mipmap.ic_apk);
		Drawable zip = context.getResources().getDrawable(R.mipmap.ic_zip);
		Drawable html = context.getResources().getDrawable(R.mipmap.ic_html);

		// immagini
		icons.put("png", image);
		icons.put("jpg", image);
		icons.put("JPG", image);
		icons.put("gif", image);
		icons.put("bmp", image);
		icons.put("webp", image);
		icons.put("tif", image);

		// audio
		icons.put("m4v", audio);
		icons.put("mp3", mp3);
		icons.put("3ga", audio);
		icons.put("m4a", audio);
		icons.put("aac", audio);
		icons.put("ts", audio);
		icons.put("flac", audio);
		icons.put("mid", audio);
		icons.put("xmf", audio);
		icons.put("mxmf", audio);
		icons.put("rtttl", audio);
		icons.put("rtx", audio);
		icons.put("ota", audio);
		icons.put("imy", audio);
		icons.put("ogg", audio);
		icons.put("wav", audio);
		icons.put("wma", audio);

		// video
		icons.put("3gp", video);
		icons.put("webm", video);
		icons.put("mkv", video);
		icons.put("mp4", video);
		// "m4v" was put earlier with the audio icon; this put replaces it, so getIcon("m4v")
		// returns the video icon.
		icons.put("m4v", video);
		icons.put("avi", video);
		icons.put("mpg", video);

		// doc
		icons.put("doc", doc);
		icons.put("docx", docx);

		icons.put("xls", xls);
		icons.put("xlsx", xlsx);

		icons.put("ppt", ppt);
		icons.put("pptx", pptx);

		icons.put("pdf", pdf);
		// "ps" shares the same drawable as "pdf".
		icons.put("ps", pdf);

		icons.put("txt", txt);

		icons.put("vcf", vcf);

		icons.put("jar", jar);

		icons.put("apk", apk);

		// All of these archive extensions share the one zip drawable.
		icons.put("zip", zip);
		icons.put("rar", zip);
		icons.put("bz2", zip);
		icons.put("gz", zip);
		icons.put("tar", zip);
		icons.put("7z", zip);
		icons.put("arj", zip);
		icons.put("sit", zip);
		
		icons.put("htm", html);
		icons.put("html", html);
	}

	/**
	 * An unknown or null extension finds no entry, because HashMap.get returns null for a missing
	 * key, and so it gets the default icon.
	 */
	public Drawable getIcon(String estensione) {
		Drawable icon = icons.get(estensione);
		if (icon != null) {
			return icon;
		}

		return defaultIcon;
	}
}
