/*
 * Connects the map client to a map servlet over HTTP GET and turns the servlet's binary replies
 * into layer metadata, records and images. processGeoRequest builds the query in p.getReq: first
 * an optional GetDs round trip for dynamic projects, then a GetMap URL listing the layers that
 * still lack data. processGeoResponse then adds the session pair, opens the URL and parses a
 * zipped reply, passing each layer's payload to receiveData. The sessionUser/sessionMagic pair and
 * bHandshake are shared by all these methods: the server hands out a new pair in each successful
 * reply, and bHandshake refuses a new sessionless request while another is still waiting for its
 * answer.
 */
package org.tellanor.map;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Types;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import org.tellanor.data.DataProviderFile;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Readers;
import org.tellanor.util.Strings;

public class ProxyServer extends ProxyLocal {

    //URL сервлета карт
    public String servletURL = "";
    /**
     * Taken from the "maxsidsize" applet parameter in setupProxy; it is sent only with requests
     * that include at least one raster layer (p.hasImage).
     */
    private String maxsidkb = "";
    /**
     * Taken from the "external" parameter and appended as-is after a '&' to GetMap and search
     * URLs.
     */
    private String additionalParams = "";

    //версия протокола для проверки ответа сервера
    private static final int version = 20030423;

    private int requestNo = 0;

    //true, пока ожидается ответ сервера
    private boolean bHandshake = false;

    //для ДС - предыдущий загруженный прямоугольник
    private FloatRectangle previousRect = null;

    //URL для загрузки проекта с сервера
    void setProjectURLServer() {
        // The reply to this URL is checked by loadProjectServer before the project is read.
        projectURL = servletURL + "?pid=" + projectId + "&rq=GetProject";
    }

    //отправляет запрос и разбирает ответ сервера: метаданные и данные слоев
    void processGeoResponse(GeoReqParams p) throws Exception {
        DataInputStream in;

        //в запрос передаем sessionId
        boolean ok = (sessionUser != 0 && sessionMagic != 0);
        if (ok) {
            p.getReq.append("&id=").append(sessionUser)
                    .append("&m=").append(sessionMagic);
        }

        // p.hasImage is set by processGeoRequest as soon as a LayerRaster joins the layer list.
        if (!Strings.isNullOrBlank(maxsidkb) && p.hasImage) {
            p.getReq.append('&').append("maxsidsize").append('=').append(maxsidkb);
        }

        map.broadcastMessage(10, "");
        p.url = new URL(p.getReq.toString());
        map.broadcastMessage(0, "");
        try {
            // If opening fails, bHandshake is cleared so that the next processGeoRequest is not
            // refused, and the exception is passed on to the caller after status 202 is reported.
            p.input = p.url.openStream();
            if (p.input == null) {
                throw new AlovMapException(202, "Server busy or inaccessible");
            }
            // счетчик принятых байт
            p.counter = new StreamCounter(p.input, 1024, null);

        } catch (Exception ex) {
            bHandshake = false;
            addStatusInfo(202, null, ex.getMessage());
            map.broadcastMessage(-6, "");
            throw(ex);
        }

        // The reply starts with an int error code; only code 0 is followed by a zip length and a
        // zip body, and the other codes are handled in the branches at the end of the method.
        p.errorCode = Readers.readInt(p.counter);
        if (p.errorCode == 0) {
            int len = Readers.readInt(p.counter); //длина ZIP
            // The outer counter is given the zip length so it knows how many bytes to expect from
            // the body.
            p.counter.setCounter(len, "");
            ZipInputStream zis = new ZipInputStream(p.counter);
            // Only the first zip entry is read; the whole reply (version, session, metadata, data)
            // is parsed from it.
            zis.getNextEntry();

            StreamCounter cntr = new StreamCounter(zis, 1024, map); //для получения количества принятых байт
            in = new DataInputStream(cntr);

            int _version = in.readInt();
            if (_version != version) {
                map.broadcastMessage(-9, "");
                addStatusInfo(206, null, "Versions mismatch: server - " + _version + " client - " + version);
                in.close();
                cntr.close();
                p.counter.close();
                return;
            }

            // The server's new session pair replaces the old one, so the handshake is over and
            // later requests may proceed.
            sessionUser = in.readInt();
            sessionMagic = in.readInt();
            bHandshake = false;

            // layerCount is an upper bound on metadata entries, and the boolean says whether a
            // metadata section is present at all.
            p.layerCount = in.readInt(); //количество метаданных ДС
            if (in.readBoolean()) {
                // Entries are read as dataset id, code, body, then the next id; the loop ends
                // early when the next id equals the first. For example, ids A, B, A with
                // layerCount 3 process A and B, and reading A again stops the loop.
                String firstDS = in.readUTF();
                String currentDS = firstDS;
                for (int i = 0; i < p.layerCount; i++) {
                    p.errorCode = Readers.readInt(in);
                    Layer lr = p.project.getLayerByDsId(currentDS);
                    if (lr != null) {
                        // A successful entry holds a warning string, a vector flag, and then the
                        // layer's own metadata block.
                        if (p.errorCode == 0) {
                            String warning = in.readUTF();
                            if (!Strings.isNullOrBlank(warning)) {
                                addStatusInfo(0, lr, "WARNING#" + warning);
                            }
                            boolean isVector = in.readBoolean();
                            String incorrectMetaData = null;
                            // A vector/raster mismatch between the project and the server marks
                            // the layer failed and abandons the rest of the reply, closing all
                            // three streams.
                            if ((lr instanceof LayerVector) && !isVector) {
                                incorrectMetaData = "Layer defined as vector but it is raster in fact";
                            }
                            if ((lr instanceof LayerRaster) && isVector) {
                                incorrectMetaData = "Layer defined as raster but it is vector in fact";
                            }
                            if (incorrectMetaData != null) {
                                lr.metadata.loadFailed = true;
                                map.broadcastMessage(-8, lr.getName());
                                addStatusInfo(205, lr,
                                        incorrectMetaData);
                                in.close();
                                cntr.close();
                                p.counter.close();
                                return;
                            }
                            // A non-IO failure only marks this layer failed and parsing goes on
                            // with the next entry; an IOException ends parsing of the whole reply.
                            try {
                                lr.readMetadata_(in);
                                lr.metadata.forceEmptyLoad = false;
                                // After new metadata is read, setSameLayers is called for layers
                                // sharing this dataset and renderers are re-sorted by level.
                                p.project.setSameLayers(lr, this);
                                p.project.sortRenderersByLevels();
                            } catch (Exception ex) {
                                lr.metadata.loadFailed = true;
                                map.broadcastMessage(-8, lr.getName());
                                addStatusInfo(0, lr, "Can't read metadata. " + ex.getMessage());
                                if (ex instanceof IOException) {
                                    in.close();
                                    cntr.close();
                                    p.counter.close();
                                    return;
                                }
                            }
                        } else {
                            // Code 221 does not mark the layer failed; it clears passResolved and
                            // removes key 303, which processGeoRequest reads as the layer
                            // password, so that value is not sent again.
                            if (p.errorCode == 221) {
                                lr.metadata.passResolved = false;
                                lr.metadata.delElement(303);
                            } else {
                                lr.metadata.loadFailed = true;
                                map.broadcastMessage(-8, lr.getName());
                            }
                            // In the error case a message string follows the code and is shown in
                            // the status.
                            addStatusInfo(p.errorCode, lr, in.readUTF());
                        }
                    } else {
                        addStatusInfo(205, null, currentDS);
                    }
                    currentDS = in.readUTF();
                    if (currentDS.equals(firstDS)) {
                        break;
                    }
                }
            }

            // The data section holds one entry per requested layer: dataset id, code, then either
            // a message or a length followed by the payload.
            for (int i = 0; i < p.layerCount; i++) {
                String dsId = in.readUTF();
                p.errorCode = Readers.readInt(in);
                Layer lr = p.project.getLayerByDsId(dsId);
                if (lr != null) {
                    //Если ошибка, сообщить
                    if (p.errorCode != 0) {
                        lr.metadata.networkActivity = false;
                        // Only code 205 marks the layer failed; with any other code the layer
                        // stays eligible for a later request.
                        lr.metadata.loadFailed = (p.errorCode == 205);

                        if (p.errorCode == 221) {
                            map.broadcastMessage(11, "");
                        } else {
                            map.broadcastMessage(-8, lr.getName());
                        }

                        addStatusInfo(p.errorCode, lr, in.readUTF());
                    } else {
                        // The reused len now holds this layer's payload size, and the counter is
                        // reset to it and labelled with the layer name.
                        len = Readers.readInt(in); //размер данных слоя

                        cntr.setCounter(len, "[ " + lr.getName() + ']');
                        if (len > 0) {
                            map.broadcastMessage(2, lr.getName());
                            try {
                                receiveData(in, lr, len);

                                // For vector layers, except serverType 23, every layer sharing the
                                // dataset id grows its loadedExtent by the requested rectangle, so
                                // processGeoRequest will not ask for that area again.
                                if (lr.serverType != 23 && (lr instanceof LayerVector)) {
                                    int k = p.project.getLayerCount();
                                    for (int j = 0; j < k; j++) {
                                        Layer clone = p.project.getLayerByIndex(j);
                                        if (clone.datasetId.equals(lr.datasetId)) {
                                            if (p.rect != null) {
                                                clone.loadedExtent.combineRect(p.rect);
                                            }
                                        }
                                    }
                                }
                                // Zoomify tiles for the requested rectangle are fetched only once
                                // the layer reports its load as complete.
                                if (lr instanceof LayerZoomify) {
                                    if (lr.isLoadComplete()) {
                                        LayerZoomify lz = (LayerZoomify) lr;
                                        lz.loadZoomifyImages(p.rect);
                                    }
                                }
                            } catch (Exception ex) {
                                // A payload that fails to parse marks only this layer failed, and
                                // the loop moves on to the next layer entry.
                                lr.metadata.loadFailed = true;
                                map.broadcastMessage(-8, lr.getName());
                                addStatusInfo(0, lr, ex.getMessage());
                            }
                        }
                        // These flags are cleared even when len is 0 and no payload was read.
                        lr.metadata.forceClearCache = false;
                        lr.metadata.networkActivity = false;
                        map.broadcastMessage(11, "");
                    }
                } else {
                    addStatusInfo(205, null, dsId);
                }
            }
            int len_all = (int) cntr.getReceived();
            in.close();
            cntr.close();
            p.counter.close();
            map.broadcastMessage(14, "");
        } else if (p.errorCode == 215) {
            bHandshake = false;
            addStatusInfo(215, null, "Server busy");
            p.counter.close();
            map.broadcastMessage(-7, "");
        } else if (p.errorCode == 222) {
            // On 222 the session and all layer caches are dropped and the data is requested again
            // through restoreSession.
            bHandshake = false; //перескачаем ДС с данными
            p.counter.close();

            restoreSession(p);
        } else {
            // Any other nonzero code carries one message string, which is reported before -5 is
            // broadcast.
            bHandshake = false;
            in = new DataInputStream(p.counter);
            addStatusInfo(p.errorCode, null, in.readUTF());
            in.close();
            p.counter.close();
            map.broadcastMessage(-5, "");
        }
    }

    /**
     * Сбрасывает сессию и кэш слоев, затем заново запрашивает данные.
     */
    private int restoreSession(GeoReqParams p) throws Exception {
        //сбросим нашу сессию
        sessionUser = 0;
        // Both halves are zeroed first, so that the follow-up request is built and sent without a
        // session id.
        sessionMagic = 0;

        Project pr = map.getProject();
        int k = pr.getLayerCount();
        // Each layer's memsize is reset and its data cleared, so the follow-up request treats
        // every layer as empty.
        for (int i = 0; i < k; i++) {
            Layer l = pr.getLayerByIndex(i);
            l.metadata.memsize = 0;
            l.clear(false);
        }

        map.extentChanged(); //повторный запрос данных

        // Always returns 0; processGeoResponse ignores the value.
        return 0;
    }

    //формирует запрос геоданных к серверу
    int processGeoRequest(GeoReqParams p) throws Exception {

        //Если ожидается ответ на запрос без сессии, то отказ
        if (sessionUser == 0 && sessionMagic == 0 && bHandshake) {
            // A request is refused while a sessionless request is pending, meaning both session
            // halves are zero and bHandshake is set.
            return -1;
        }

        // For dynamic projects the dataset list is fetched again when forced, or when the view
        // rectangle has changed and the project asks to search every time; on the first call
        // previousRect is null, so the rectangles never match.
        if (p.project.isDynamic) {
            //повторный поиск слоев динамического ДС
            if (p.project.forceSearchForDynamic
                    || (!p.rect.equals(previousRect) && p.project.isDynamic_SearchAlways)) {
                p.project.forceSearchForDynamic = false;
                int k = p.project.getLayerCount();
                int i = 0;
                // The index advances only when a layer is kept, because removeElementAt shifts
                // later layers down. With k=3 and layer 0 removed, k becomes 2 and index 0 is
                // checked again, now holding the former layer 1.
                while (i < k) {
                    Layer lr = p.project.getLayerByIndex(i);
                    if (lr.removeOutOfExtent && ((lr.isOutOfRange(map) != 0) || lr.isOutOfExtent(map))) {
                        p.project.layers.removeElementAt(i);
                        addStatusInfo(0, lr, "Removed");
                        map.broadcastMessage(116, null);
                        // Ids of removed datasets are collected with a trailing comma and sent as
                        // the l parameter of GetDs.
                        p.lyrList += lr.datasetId + ',';
                        lr.clear(true);
                        lr = null;
                        k--;
                    } else {
                        i++;
                    }
                }

                // The handshake flag is set before the GetDs request goes out and is cleared once
                // its stream is open, or when opening fails.
                bHandshake = true;
                // The GetDs URL carries the view rectangle as x,y,x2,y2 and the map distance as z.
                p.getReq.append(servletURL).append('?').append("rq").append('=').append("GetDs").
                        append('&').append("bbox").append('=').
                        append(p.rect.x).append(',').append(p.rect.y).append(',').append(p.rect.x2).append(',').append(p.rect.y2).
                        append("&z=").append(map.getDistance(null));
                if (!Strings.isNullOrBlank(p.lyrList)) {
                    // The trailing comma is cut ("a,b," becomes "a,b") and the list is emptied, so
                    // the GetMap loop below starts without entries.
                    p.lyrList = p.lyrList.substring(0, p.lyrList.length() - 1);
                    p.getReq.append('&').append("l").append('=').append(p.lyrList);
                    p.lyrList = "";
                }

                if (p.project.isDynamic_LayerVisible) {
                    p.getReq.append("&visible=ON");
                }

                if (sessionUser != 0 && sessionMagic != 0) {
                    p.getReq.append("&id=").append(sessionUser)
                            .append("&m=").append(sessionMagic);
                }

                if (p.project.sDynamoAdd.length() > 0) {
                    p.getReq.append("&d=").append(p.project.sDynamoAdd);
                }

                if (p.project.isTimeMap) {
                    p.getReq.append("&tm=ON");
                }

                try {
                    p.input = new URL(p.getReq.toString()).openStream();
                    if (p.input == null) {
                        throw new AlovMapException(202, "Server busy or inaccessible");
                    }
                } catch (Exception ex) {
                    bHandshake = false;
                    addStatusInfo(202, null, ex.getMessage());
                    map.broadcastMessage(-6, "");
                    throw(ex);
                }

                bHandshake = false;
                // A good reply holds the code, a new session pair, and project data that
                // p.project.load reads.
                p.errorCode = Readers.readInt(p.input);
                if (p.errorCode == 0) {
                    DataInputStream in = new DataInputStream(p.input);
                    sessionUser = in.readInt();
                    sessionMagic = in.readInt();

                    try {
                        // Load errors are swallowed, so whatever part of the project was loaded is
                        // still used.
                        p.project.load(in, this);
                    } catch (Exception ex) {
                        //ошибки загрузки ДС игнорируются
                    }
                    in.close();
                    map.broadcastMessage(14, "");
                    // A copy is kept so that a later call can tell whether the rectangle has
                    // changed.
                    previousRect = new FloatRectangle(p.rect);

                    //из загруженного ДС слои загружены, но не добавлены в карту
                    int k2 = p.project.getLayerCount();
                    // When the project now has more layers than p.layerCount, each layer is given
                    // the map as parent and 111 is broadcast.
                    if (p.layerCount < k2) { //появились новые слои
                        for (i = 0; i < k2; i++) {
                            p.project.getLayerByIndex(i).setParentMap(map);
                        }
                        map.broadcastMessage(111, null);
                    }
                } else if (p.errorCode == 215) {
                    addStatusInfo(215, null, "Server busy");
                    p.input.close();
                    map.broadcastMessage(-7, "");
                } else {
                    DataInputStream in = new DataInputStream(p.input);
                    addStatusInfo(p.errorCode, null, in.readUTF());
                    in.close();
                    map.broadcastMessage(-5, "");
                }
            }
        }

        // All layers are scanned, unless p.req.layerId names one; then that layer is looked up and
        // the loop breaks after its first pass.
        p.layerCount = p.project.getLayerCount();
        StringBuffer req_param = new StringBuffer();
        for (int i = 0; i < p.layerCount; i++) {
            Layer lr = (p.req.layerId != null) ? p.project.getLayerById(p.req.layerId) : p.project.getLayerByIndex(i);
            String pass = lr.metadata.getVal(303);

            boolean bLoadComplete = lr.isLoadComplete();
            boolean bInView = lr.isSomethingVisible(map);
            // A layer counts as invisible unless it has an unresolved password, a forced empty
            // load, or something visible in the map.
            boolean bInvisibleLayer = !((!lr.isPassResolved() && !Strings.isNullOrBlank(pass))
                    || lr.metadata.forceEmptyLoad
                    || bInView);

            //дополнительно для ZOOMIFY
            if (lr instanceof LayerZoomify) {
                if (bLoadComplete && bInView) {
                    LayerZoomify clZ = (LayerZoomify) lr;
                    clZ.loadZoomifyImages(p.rect);
                }
            }

            //проверка слоя. Если полностью загружен
            if (map.loadedExtent == null
                    || (!bLoadComplete && !lr.metadata.loadFailed && !bInvisibleLayer)) {

                // Layers whose data is not on the server are loaded through loadDirect and are not
                // added to the GetMap URL.
                if (!lr.isDataOnServer) {
                    loadDirect(p, lr);
                } else {
                    //незагруженная часть запрошенной области
                    FloatRectangle newlExtent = lr.loadedExtent.rectSubtract(p.rect).getExtent();
                    p.newRect = p.newRect == null ? newlExtent : p.newRect.union(newlExtent);

                    //слой добавляется в запрос, если его еще нет в списке
                    if (newlExtent != null && ((',' + p.lyrList).indexOf(',' + lr.datasetId + ',') < 0)) {
                        p.lyrList += lr.datasetId + ',';

                        //передаем пароль слоя
                        if (!lr.isPassResolved() && !Strings.isNullOrBlank(pass)) {
                            // The password is URL-encoded as pwd_<datasetId> and marked resolved
                            // right away; a 221 reply in processGeoResponse undoes this.
                            req_param.append("&pwd_").append(lr.datasetId).append("=").append(URLEncoder.encode(pass));
                            lr.metadata.passResolved = true; //если не прокатило, в processGeoResponse поправим
                        }

                        if ((lr instanceof LayerVector) && !Strings.isNullOrBlank(((LayerVector) lr).serverFilter)) {
                            req_param.append("&flt_").append(lr.datasetId).append("=").append(URLEncoder.encode(((LayerVector) lr).serverFilter));
                        }

                        // getMode gets one character per layer, in the same order as lyrList: 0
                        // full load, 3 forced empty load, 2 cache over its limit, 1 otherwise. A
                        // full layer and a normal one give "0,1," and then "0,1" after trimming.
                        if (lr.isFullLoad) {
                            p.getMode += '0';
                        } else if (lr.metadata.forceEmptyLoad) {
                            p.getMode += '3';
                        } else {
                            //кэш слоя переполнен
                            if (lr.metadata.cachesize > 0 && lr.metadata.memsize > lr.metadata.cachesize) {
                                p.getMode += '2';
                            } else {
                                p.getMode += '1';
                            }
                        }

                        p.getMode += ",";
                        // p.k counts the layers added to the request and becomes p.layerCount, so
                        // processGeoResponse reads that many data entries.
                        p.k++;
                        lr.metadata.networkActivity = true;
                        p.hasImage = p.hasImage || (lr instanceof LayerRaster);
                    }
                }

                if (p.req.layerId != null) {
                    break;
                }
            } else if (p.req.layerId != null) {
                break;
            }
        }

        p.layerCount = p.k;
        // With no layers to request, or a sessionless request still pending, no URL is built.
        if (p.layerCount == 0 || ((sessionUser == 0 && sessionMagic == 0) && bHandshake)) {
            return -1;
        }

        {
            bHandshake = true;

            // Both lists are non-empty here because p.k > 0, so cutting the trailing comma is
            // safe.
            p.lyrList = p.lyrList.substring(0, p.lyrList.length() - 1);
            p.getMode = p.getMode.substring(0, p.getMode.length() - 1);

            // The buffer is reset, which drops any GetDs URL built above; passwords and filters
            // are appended last, and the session id is added later by processGeoResponse.
            p.getReq.setLength(0);
            p.getReq.append(servletURL).append('?').append("rq").append('=').append("GetMap").append('&').
                    append("bbox").append('=').
                    append(p.newRect.x).append(',').append(p.newRect.y).append(',').append(p.newRect.x2).append(',').append(p.newRect.y2).append('&').
                    append("l").append('=').append(p.lyrList).append('&').
                    append("gm").append('=').append(p.getMode).append('&').
                    append("srs").append('=').append(p.project.SRS).append(Strings.isNullOrBlank(additionalParams) ? "" : '&' + additionalParams);

            p.getReq.append(req_param.toString());

            return 0;
        }
    }

    public void setupProxy(Carte carte) {
        // The servlet address defaults to "mapserv" and is resolved through MapUtils.getRealPath.
        servletURL = MapUtils.getRealPath(carte.getParameter("servlet", "mapserv"));
        additionalParams = carte.getParameter("external", "");
        super.setupProxy(carte);
        maxsidkb = carte.getParameter("maxsidsize", "");
    }

    //проверяет код ответа сервера при загрузке проекта
    void loadProjectServer(InputStream _in) throws Exception {
        // Only the reply header is checked: a null stream or code 215 throws, and any other
        // nonzero code throws with the message string that follows. On 0 the stream is left just
        // past the code for the caller to read.
        if (_in == null) {
            throw new AlovMapException(202, "Server busy or inaccessible");
        }
        int code = Readers.readInt(_in);
        if (code == 215) {
            throw new AlovMapException(215, "Server busy");
        }
        if (code != 0) {
            DataInputStream in = new DataInputStream(_in);
            throw new AlovMapException(code, in.readUTF());
        }
    }

    int searchQuery(GeoReqParams p) {
        // Builds a GetMap search URL only for a layer whose password is resolved, and returns -1
        // when the layer is missing or unresolved.
        Layer lr = p.project.getLayerById(p.req.layerId);
        if (lr != null && lr.isPassResolved()) {
            p.getReq.append(servletURL).append('?').
                    append("rq").append('=').append("GetMap").append('&').
                    append("q").append('=').append(URLEncoder.encode(p.req.query)).append('&').
                    append("l").append('=').append(lr.datasetId).
                    append(Strings.isNullOrBlank(additionalParams) ? "" : '&' + additionalParams);

            // Type 34 asks for a full query result (gm=0), and 35 asks for a query with gm set by
            // isFullLoad. Types up to 32 are id lookups where only types below 32 add t=id, and
            // any other type gets just the base parameters.
            if (p.req.type == 34) {
                p.getReq.append('&').append("t").append("=query").
                        append('&').append("gm").append("=0");
            } else if (p.req.type == 35) {
                p.getReq.append('&').append("t").append("=query").
                        append('&').append("gm").append('=').append(lr.isFullLoad ? '0' : '1');
            } else if (p.req.type <= 32) { //IDs
                if (p.req.type < 32) {
                    p.getReq.append('&').append("t").append("=id");
                }
                p.getReq.append('&').append("gm").append('=').append(lr.isFullLoad ? '0' : '1');
            }

            // Exactly one layer is requested, so processGeoResponse expects a single data entry.
            p.k = 1;

            return 0;
        }
        return -1;
    }

    public void receiveData(DataInputStream in, Layer layer, int len) throws Exception {
        Project project = map.getProject();
        //парсим пришедший пакет
        if (layer instanceof LayerRaster) {
            LayerRaster ilayer = (LayerRaster) layer;
            // The server's image size is taken only when the layer has no positive size of its
            // own.
            int w = Readers.readInt(in);
            if (ilayer.imgWidth <= 0) {
                ilayer.imgWidth = w;
            }
            int h = Readers.readInt(in);
            if (ilayer.imgHeight <= 0) {
                ilayer.imgHeight = h;
            }
            double x = in.readDouble();
            double y = in.readDouble();
            double sx = in.readDouble();
            double sy = in.readDouble();

            // One byte tells whether the layer is now completely loaded.
            boolean isFull = in.read() != 0;
            layer.setLoadComplete(isFull);

            ByteArrayOutputStream barr = new ByteArrayOutputStream(len - 32);
            try {
                // The rest of the payload, len minus 32 bytes, is the encoded image, read byte by
                // byte; for example len 5032 gives 5000 image bytes.
                int len2 = len - 32;
                for (int i = 0; i < len2; i++) {
                    barr.write(in.read());
                }
                byte[] pix = barr.toByteArray();
                ilayer.imageOriginal = map.getComponent().getToolkit().createImage(pix);
                ilayer.image = ilayer.imageOriginal;
            } finally {
                barr.close();
            }

            // The transparent copy is built from imageOriginal with alpha 255 minus transparency,
            // and the untouched original is kept.
            if (ilayer.transparentColor != null || ilayer.transparency > 0) {
                ilayer.image = MapUtils.makeColorTransparent(ilayer.imageOriginal, ilayer.transparentColor, 255 - ilayer.transparency);
            }

            ilayer.x = x;
            ilayer.y = y;
            ilayer.sx = sx;
            ilayer.sy = sy;
            // The position and scale read above are applied before the extent is calculated and
            // shared with layers of the same dataset.
            ilayer.calculateExtent(null);
            project.setSameLayers(layer, this);

            addStatusInfo(0, layer, "Download image. " + (len - 32) + " bytes" + (layer.isLoadComplete() ? ". COMPLETE" : ""));

            FloatRectangle newlExtent = layer.getLayerExtent();
            map.addExtent(newlExtent);
            //если загруженный прямоугольник в видимой области что-то обновится
            if (map.getLastExtent().intersects(newlExtent)) {
                map.updateMap();
            }

        } else {
            if (layer instanceof LayerZoomify) {
                // The Zoomify payload is just a config file name, loaded through the layer's
                // provider, which must be a DataProviderFile.
                String provider_file_name = in.readUTF();
                LayerZoomify lz = (LayerZoomify) layer;
                ((DataProviderFile) lz.provider).loadZoomify(provider_file_name);
                addStatusInfo(0, layer, "Download Zoomify image config " + provider_file_name);
                project.setSameLayers(layer, this);
                FloatRectangle newlExtent = layer.getLayerExtent();
                map.addExtent(newlExtent);
                //если загруженный прямоугольник в видимой области что-то обновится
                if (map.getLastExtent().intersects(newlExtent)) {
                    map.updateMap();
                }
            } else {
                // For serverType 23, or a cache over its limit, the shared layers are cleared
                // first, so the new records replace the old ones instead of adding to them.
                if (layer.serverType == 23 || (layer.metadata.cachesize > 0 && layer.metadata.memsize > layer.metadata.cachesize)) {
                    project.clearSameLayers(layer);
                }

                String prev = "";
                boolean bCheckDuplicate = true;
                int k = 0;
                int n_all_objects = Readers.readInt(in);
                int nbBytes = 0;
                for (int i = 0; i < n_all_objects;) {
                    String id = in.readUTF();
                    // Only neighbouring ids are compared; the first repeat sends warning 115 once
                    // and stops further checks.
                    if (bCheckDuplicate) {
                        if (id.equals(prev)) {
                            bCheckDuplicate = false;
                            addStatusInfo(0, layer, "WARNING#115");
                        }
                    }
                    prev = id;
                    Record element = new Record(layer.fieldCountToDownload);
                    element.setId(id);

                    try {
                        // The record reads its own geometry; the first record's object type is
                        // taken when the layer has none yet (below 1).
                        int objectType = element.readFromStream(in);
                        if (layer.objectType < 1) {
                            layer.objectType = objectType;
                            project.setSameLayers(layer, this);
                        }
                    } catch (Exception e) {
                        // Any geometry read error aborts the whole payload, naming the record id.
                        throw new Exception("Data packet contains damaged data. Can't read geo data \n Record id=" + id);
                    }
                    for (int j = 0; j < layer.fieldCountToDownload; j++) {
                        // Field values follow the geometry in field-definition order, each read by
                        // its SQL type; types not listed read nothing from the stream and store an
                        // empty string.
                        switch (layer.getFieldDef(j).type) {
                            case Types.DATE:
                            case Types.TIME:
                            case Types.TIMESTAMP: {
                                element.setField(j, new Date(in.readLong()));
                                nbBytes += 8;
                                break;
                            }
                            case Types.BIGINT: {
                                element.setField(j, new Long(in.readLong()));
                                nbBytes += 8;
                                break;
                            }
                            case Types.INTEGER: {
                                element.setField(j, new Integer(in.readInt()));
                                nbBytes += 4;
                                break;
                            }
                            case Types.BIT:
                            case Types.TINYINT: {
                                element.setField(j, new Byte(in.readByte()));
                                nbBytes += 1;
                                break;
                            }
                            case Types.SMALLINT: {
                                element.setField(j, new Short(in.readShort()));
                                nbBytes += 2;
                                break;
                            }
                            case Types.NUMERIC:
                            case Types.DECIMAL:
                            case Types.FLOAT:
                            case Types.REAL: {
                                element.setField(j, new Float(in.readFloat()));
                                nbBytes += 4;
                                break;
                            }
                            case Types.DOUBLE: {
                                element.setField(j, new Double(in.readDouble()));
                                nbBytes += 8;
                                break;
                            }
                            case Types.LONGVARCHAR:
                            case Types.CHAR:
                            case Types.VARCHAR: {
                                String v = new String(in.readUTF());
                                nbBytes += v.length();
                                element.setField(j, v);
                                break;
                            }
                            default: {
                                element.setField(j, ""); //в родную таблицу всяко запишем пустышку
                                break;
                            }
                        }
                    }
                    // The record is added while holding the lock on layer.records, so code that
                    // locks that vector never sees a half-added record.
                    synchronized (layer.records) {
                        layer.addRecord(element);
                        map.addExtent(element.extent);
                        k++;
                        i++;
                    }
                }

                // One trailer string is skipped before the completion flag.
                in.readUTF();
                boolean isFull = in.read() != 0;
                layer.setLoadComplete(isFull);

                // The map is updated only when at least one record arrived.
                if (k > 0) {
                    map.addExtent(layer.getLayerExtent());
                    map.updateMap();
                }

                // memsize grows by the payload length and is compared with cachesize both here and
                // in processGeoRequest.
                layer.metadata.memsize += len;
                addStatusInfo(0, layer, "Download " + k + '/' + n_all_objects + " records. " + len + " bytes" + (layer.isLoadComplete() ? ". COMPLETE" : ""));
            }
        }
    }

    static String getParam(String req, String name, String def) {
        try {
            // Splits on '&' and matches names ignoring case; a pair needs both a name and a value.
            // With "b=&B=2" and name "b", "b=" is skipped and "2" is returned, while a missing
            // name returns def.
            StringTokenizer st = new StringTokenizer(req, "&");
            while (st.hasMoreTokens()) {
                String sub = st.nextToken();
                int i = sub.indexOf('=');
                if (i > 0 && i < sub.length() - 1
                        && sub.substring(0, i).equalsIgnoreCase(name)) {
                    return sub.substring(i + 1);
                }
            }
        } catch (Exception e) {
        }
        return def;
    }

    private void doAttribRequest(ProxyRequest request)
            throws Exception {

        // Runs only for a named layer that exists and allows search.
        if (request.layerId == null) {
            return;
        }

        Project project = map.getProject();
        Layer layer = project.getLayerById(request.layerId);
        boolean searchRight = layer != null && layer.canSearch;
        if (!searchRight) {
            return;
        }

        Vector vect_idx = null;
        String link;
        // Types 32 and 35 use the search link; the others work on the current selection. Type 30,
        // or more than one selected record, uses the info link, and this path casts the layer to
        // LayerVector; anything else uses the main link. A layer's own link takes precedence over
        // the project's.
        if (request.type == 32 || request.type == 35) {
            link = layer.linkSearch != null ? layer.linkSearch : project.linkSearch;
        } else {
            vect_idx = layer.getSelection();
            if (request.type == 30 || (vect_idx != null && vect_idx.size() > 1)) {
                link = ((LayerVector) layer).linkInfo != null ? ((LayerVector) layer).linkInfo : project.linkInfo;
                if (link != null && vect_idx != null) {
                    StringBuffer url = new StringBuffer();
                    // At most 255 selected ids are joined with commas into the query.
                    int len = vect_idx.size();
                    if (len > 255) {
                        len = 255;
                    }
                    for (int i = 0; i < len; i++) {
                        url.append(((Record) vect_idx.elementAt(i)).getId()).append(',');
                    }
                    request.query = url.toString().substring(0, url.length() - 1);
                }
            } else {
                link = layer.linkMain != null ? layer.linkMain : project.linkMain;
            }
        }

        // The session pair is passed on so the web link can carry it.
        String weblink = layer.getWebLink(link, vect_idx, request.query, request.extent, "id="
                + sessionUser + "&m=" + sessionMagic);
        if (weblink != null) {
            map.showURL(weblink);
        } else if (layer instanceof LayerVector) {
            if (!map.showFrame) {
                return;
            }
            LayerVector vLayer = (LayerVector) layer;
            if (request.type == 32 || request.type == 35) {
                // Before searching, incomplete server-held layers (except serverType 23) first
                // fetch their data through doGeoRequest.
                if (!layer.isLoadComplete() && layer.isDataOnServer && layer.serverType != 23) //если данные не полные
                {
                    doGeoRequest(request);
                }
                if (request.type == 32) {
                    vect_idx = vLayer.doSearch(request.query);
                } else {
                    vect_idx = vLayer.selectObjectsByExpr(request.query);
                }

                // 115 carries the number of hits, and 114 is sent when there are none.
                if (vect_idx != null && vect_idx.size() != 0) {
                    map.broadcastMessage(115, String.valueOf(vect_idx.size()));
                } else {
                    map.broadcastMessage(114, "");
                }
            }

            //единственный найденный объект выделяется на карте
            if (vect_idx != null && vect_idx.size() == 1 && zoomToOneResult && request.type == 32) {
                map.selectObject(vLayer, vect_idx);
            } else {
                map.host.showAttributes(vLayer, vect_idx);
            }
        }
    }
}
