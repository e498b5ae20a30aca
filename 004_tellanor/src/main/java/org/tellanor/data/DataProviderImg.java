/*
 * Loads a raster layer from the image file named by its "url" connection property. loadComplete
 * first gathers georeferencing, from a sibling .xml metadata file or else a world file, except for
 * three server types that skip this step. It then resolves metadata and calls loadRaster, which
 * reads JPEG, GIF or PNG images into the layer as bytes. loadRaster leaves the layer untouched if
 * its data is on the server or it already holds an image.
 */
package org.tellanor.data;

import org.tellanor.map.Layer;
import org.tellanor.map.LayerRaster;
import org.tellanor.map.MapUtils;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Log;
import org.tellanor.util.Strings;

/*
 * Data provider which loads rasters
 *
 */
public class DataProviderImg extends DataProvider {

// Creates new DataProviderImage for given layer
    public DataProviderImg(Layer l) {
        super(l);
    }

    public String loadComplete() throws AlovMapException {
        String
                worldfileUrl = null,
                metadataUrl = null;
        LayerRaster raster = (LayerRaster) layer;
        String url = (this.layer.connectionData != null) ? this.layer.connectionData.getProperty("url") : null;
        if (null == url) throw new AlovMapException(105, this.layer.getName());
        // Layers with serverType 11, 34 or 15 skip the metadata and world-file lookup.
        if (
                (this.layer.serverType != 11) &&
                        (this.layer.serverType != 34) &&
                        (this.layer.serverType != 15)) {
            if (this.layer.metadata.isNotLoaded) {
                metadataUrl = Strings.changeSuffix(url, ".xml");
                try {
                    this.layer.metadata.loadMetadata(openURL(metadataUrl));
                } catch (Exception ex) {
                } // metadata file is optional
            }
            // A world file is tried when no metadata loaded, or when metadata values 144 and 145
            // are both zero.
            if (
                    this.layer.metadata.isNotLoaded || (
                            (this.layer.metadata.getDouble(144) == 0) &&
                                    (this.layer.metadata.getDouble(145) == 0)
                    )) {
                String ext = url.substring(url.lastIndexOf("."));
                // The world-file suffix keeps the dot, the first and the last letter of the
                // extension and adds w; for example, .tif gives .tfw and .png gives .pgw.
                worldfileUrl = Strings.changeSuffix(url, ext.substring(0, 2) +
                        ext.charAt(ext.length() - 1) + 'w');
                try {
                    this.layer.metadata.loadWorldfile(openURL(worldfileUrl));
                } catch (AlovMapException ex) {
                    throw ex;
                } catch (Exception ex) {
                    // A missing world file is only logged as a warning that names both tried urls,
                    // and loading continues.
                    Log.addMessage(0, (this.layer.getMap() != null) ? this.layer.getMap().getName() : null, this.layer, "WARNING#301Registration parameters not found. " + metadataUrl + "  " + "OR" + "  " + worldfileUrl);
                } // Warning
            }
        }
        raster.imageUrl = url;
        this.layer.metadata.put(168, "imagefile");
        raster.resolveMetadata();
        loadRaster();
        layer.prepareLayer();

        return "";
    }

    /**
     * Loads a raster depending on settings of metadata
     */
    public void loadRaster() throws AlovMapException {

        LayerRaster raster = (LayerRaster) layer;
        String url = raster.imageUrl;
        // do not load if image is loaded already (when the raster is filled from server or a file)

        if (layer.isDataOnServer || !raster.isEmpty()) {
            // Images already present, or served remotely, are not read again.
            return;
        }

        // JPEG 2000 is refused with code 306, and any suffix other than jpg, gif or png gives code
        // 110.
        if (Strings.checkSuffix(url, ".j2k")) {
            throw new AlovMapException(306, "Jpeg2000 is not supported in this version.");
        }
        if (Strings.checkSuffix(url, ".jpg")
                || Strings.checkSuffix(url, ".gif")
                || Strings.checkSuffix(url, ".png")
                ) {
            try {
                // the image is loaded as a byte array
                raster.setImage(MapUtils.loadImageToByteArray(layer, url));
            } catch (Exception ex) {
                ex.printStackTrace();
                // Read failures are printed and rethrown as code 306 with the url and the cause's
                // message.
                throw new AlovMapException(306, "Can't load raster image " + url + "  " + ex.getMessage());
            }
        } else {
            throw new AlovMapException(110, url);
        }
    }

// loadRaster()
}
