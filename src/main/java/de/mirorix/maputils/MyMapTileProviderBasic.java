/*
 * Builds a tile provider whose module list is filled after the parent's constructor has run, in a
 * fixed order: the file-system module, the archive module, then a downloader that stores fetched
 * tiles through a TileWriter and checks the network with the given context. The public constructor
 * creates one SimpleRegisterReceiver and hands it to the parent and to both file modules.
 */
package de.mirorix.maputils;

import android.content.Context;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * MyMapTileProviderArray with osmdroid's usual chain: the file-system cache, archives, then the
 * download from the tile source.
 */
public class MyMapTileProviderBasic extends MyMapTileProviderArray {

	public MyMapTileProviderBasic(Context context, ITileSource tileSource) {
		this(context, tileSource, new SimpleRegisterReceiver(context));
	}

	private MyMapTileProviderBasic(Context context, ITileSource tileSource, IRegisterReceiver registerReceiver) {
		super(tileSource, registerReceiver);
		mTileProviderList.add(new MapTileFilesystemProvider(registerReceiver, tileSource));
		mTileProviderList.add(new MapTileFileArchiveProvider(registerReceiver, tileSource));
		// Added last, so the downloader follows both local modules in the list.
		mTileProviderList.add(new MapTileDownloader(tileSource, new TileWriter(), new NetworkAvailabliltyCheck(context)));
	}
}
