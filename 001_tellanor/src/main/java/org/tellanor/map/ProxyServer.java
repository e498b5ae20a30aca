/*
 * Builds HTTP GET requests to a map servlet and decodes its binary replies into the project's
 * layers. processGeoRequest can first refresh dynamic layers with a GetDs request. It then
 * collects the layers whose loaded extent does not cover the requested rectangle and leaves a
 * GetMap URL in params.getReq. processGeoResponse opens that URL, checks the protocol version,
 * stores the session id and magic, and reads optional per-layer metadata and then per-layer data
 * packets through receiveData. The session fields, bHandshake and lastQueryProjStr carry state
 * between calls, and searchQuery, hasPasswords and doAttribRequest build other requests against
 * the same servlet URL.
 */
package org.tellanor.map;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

import org.tellanor.data.DataProviderFile;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Readers;
import org.tellanor.util.Strings;

	public class ProxyServer extends ProxyLocal {
	/**
	 * Base of every request URL built here; it is filled in by setupProxy, so requests built
	 * before that call start with an empty string.
	 */
	public String servletURL = "";
	/**
	 * Appended as maxsidsize only when the pending request includes at least one raster layer; it
	 * stays blank unless the maxsidsize map parameter is set.
	 */
	private String maxsidkb = "";
	private String additionalParams = "";
	/**
	 * Holds the URL-encoded projection sent with the previous GetMap, so an unchanged projection
	 * is sent as "sa" instead of in full.
	 */
	private String lastQueryProjStr = "";
	/**
	 * Compared with the first int of the unzipped GetMap payload; any difference stops the whole
	 * response from being read.
	 */
	private static final int version = 20051215;
	private int requestNo = 0;
	/**
	 * True while a request is in flight with no session ids yet; processGeoRequest refuses new
	 * work in that state, and every failure path clears it so the client cannot stay blocked.
	 */
	private boolean bHandshake = false;
	/**
	 * Rectangle of the last successful GetDs search; an unchanged rectangle skips the dynamic
	 * search unless it is forced.
	 */
	private FloatRectangle previousRect = null;

	/**
	 *	Set URL for retrieving project XML description
	 */
	void setProjectURLServer() {
		// Yields a URL of the form servletURL?pid=<projectId>&rq=GetProject.
		projectURL = 
			new StringBuffer()
				.append(servletURL)
				.append('?')
				.append("pid")
				.append('=')
				.append(projectId)
				.append('&')
				.append("rq").append('=')
				.append("GetProject").toString();
	}

	/**
	 *	Processes a server response into a data request
	 *
	 * @param	params	Request object
	 */
	void processGeoResponse(GeoReqParams params) throws Exception
	{

		// Session fields are added only when both are nonzero, so a fresh client sends no id and
		// receives one in the reply.
		if (sessionUser != 0 && sessionMagic != 0)
			params.getReq.append("&id=").append(sessionUser).append("&m=").append(sessionMagic);
		if (!Strings.isNullOrBlank(maxsidkb) && params.hasImage)
			params.getReq
				.append('&')
				.append("maxsidsize")
				.append('=')
				.append(maxsidkb);
		map.broadcastMessage(10,"");
		params.url = new URL(params.getReq.toString());
		map.broadcastMessage(0,"");

		// If opening the stream fails, the handshake flag is reset so the next processGeoRequest
		// is not refused by its session check, and the exception goes back to the caller.
		try
		{
			params.input = params.url.openStream();
			if (params.input == null)
				throw new AlovMapException(202,"Server busy or inaccessible");
			// This counter wraps the raw HTTP stream and gets no map; the second counter below, on
			// the unzipped data, is the one given the map.
			params.counter = new StreamCounter(params.input, 1024, null);
		}
		catch (Exception e)
		{
			bHandshake = false;
			addStatusInfo (202, null, e.getMessage());
			map.broadcastMessage(-6,"");
			throw e;
		}

		// Every reply starts with an int code: 0 means a zipped payload follows, 215 and 222 have
		// their own branches, and any other code is followed by a UTF message.
		params.errorCode = Readers.readInt(params.counter);

		if (params.errorCode == 0)
		{
			// On success a packet size precedes the zip stream, and the payload is read only from
			// the first zip entry.
			int sizePacket = Readers.readInt(params.counter);
			params.counter.setCounter(sizePacket, "");

			ZipInputStream zip = new ZipInputStream(params.counter);
			zip.getNextEntry();

			StreamCounter counter2 = new StreamCounter(zip, 1024, map);
			DataInputStream dis = new DataInputStream(counter2);

			// check protocol version
			int servletVersion = dis.readInt();
			// On a mismatch the streams are closed and the method returns before the session ids
			// are read, so the stored session stays as it was.
			if (servletVersion != version)
			{
				map.broadcastMessage(-9,"");
				addStatusInfo (
					206, 
					null,
					"Versions mismatch: server - " + servletVersion + " client - " + version);
				dis.close();
				counter2.close ();
				params.counter.close ();
				return;
			}

			// The server sends fresh session ids in each successful reply; once they are stored,
			// the handshake is no longer pending.
			sessionUser = dis.readInt();
			sessionMagic = dis.readInt();
						
			bHandshake = false;



			// This count bounds both the metadata loop and the data loop below.
			params.layerCount = dis.readInt();
			boolean hasMeta = dis.readBoolean();

				// read metadata
			String datasetId;
			// Metadata layout: one dataset id, then for each layer an error code, its content and
			// the next id. The loop stops when the next id equals the first, or after layerCount
			// layers; for example, the ids A, B, A give two iterations.
			if (hasMeta)
			{
				datasetId = dis.readUTF();
				String sFirstId = datasetId;

				for (int j=0; j<params.layerCount; j++)
				{
					params.errorCode = Readers.readInt(dis);
					Layer lyr = params.project.getLayerByDsId(datasetId);
					if (lyr != null)
					{
						if (params.errorCode != 0)
						{
							// Code 221 marks the password unresolved and removes the stored value
							// under key 303, rather than marking the layer failed.
							if (params.errorCode == 221)
							{
								lyr.metadata.passResolved = false;
								lyr.metadata.delElement(303);
							}else
							{
								lyr.metadata.loadFailed = true;
								map.broadcastMessage(-8, lyr.getName());
							}
							// A nonzero code is always followed by a message string, which is read
							// here to keep the stream aligned.
							addStatusInfo (params.errorCode, lyr, dis.readUTF());
						}
						else
						{
							// A password that worked is remembered per dataset, so dynamic layers
							// of the same dataset pick it up in processGeoRequest.
							String password = lyr.metadata.getVal(303);
							if (!Strings.isNullOrBlank(password))
								params.project.datasetPasswords.put(datasetId, password);
							
							String sWarning = dis.readUTF();
							if (!Strings.isNullOrBlank(sWarning))
								addStatusInfo(
										0, 
										lyr, 
										"WARNING#" + sWarning);
							
							// The server reports the real layer kind. If it differs from the
							// client's layer class, the layer fails and reading of the whole reply
							// stops here.
							boolean isVector = dis.readBoolean(); 
							if (lyr instanceof LayerVector	&& !isVector )
							{
								sWarning = "Layer defined as vector but it is raster in fact";
								sWarning = "Dataset is assumed to be vector because it is not specified as raster." +
										"If the dataset is raster it " +
										"must be defined in the MapSpace as <type>image</type>";
							}
							else if (lyr instanceof LayerRaster && isVector)
							{
								sWarning = "Layer defined as raster but it is vector in fact";
								sWarning = "Dataset is assumed to be raster because it is specified as raster." +
										"But it is vector in fact. " +
										"If the dataset is vector it must be defined in the " +
										"MapSpace without <type>image</type>";
							}
							else
								sWarning = null;
								
							// Returning leaves the rest of the packet unread, so all three streams
							// must be closed first.
							if (sWarning != null)
							{											
								lyr.metadata.loadFailed = true;
								map.broadcastMessage(-8, lyr.getName());
								addStatusInfo(205, lyr, sWarning);
								dis.close();
								counter2.close ();
								params.counter.close ();
								return;
							}
							else
							try
							{
								// After an IOException the stream position is unknown and reading
								// stops. Other exceptions only fail this layer, and the loop goes
								// on to read the next id.
								lyr.readMetadata_(dis);
								lyr.metadata.forceEmptyLoad = false;
								params.project.setSameLayers(lyr, this);
								params.project.sortRenderersByLevels();
							}
							catch (Exception e)
							{
								lyr.metadata.loadFailed = true;
								map.broadcastMessage(-8, lyr.getName());
								addStatusInfo(
										0, 
										lyr, 
										"Can't read metadata. " + e.getMessage() );
								if (e instanceof IOException)
								{
									dis.close();
									counter2.close ();
									params.counter.close ();
									return;
								}
							}
						}
					}
					else // skip nonexisting layer information
					{
						addStatusInfo(205, null, datasetId);
					}
	
					// The next id is read whether or not the layer was found, keeping the loop in
					// step with the stream.
					datasetId = dis.readUTF();
					if (datasetId.equals(sFirstId))
						break;
				}	
			}

				// read geodata
			for (int j = 0; j < params.layerCount; j++)
			{
				// Data layout per layer: dataset id and error code, then either a message or a
				// size-prefixed data packet.
				datasetId = dis.readUTF();
				params.errorCode = Readers.readInt(dis);
				Layer lyr = params.project.getLayerByDsId(datasetId);
				if (lyr != null)
				{
					if (params.errorCode != 0)
					{
						lyr.metadata.networkActivity = false;

						// For server type 23 with code 218, the stream carries a URL that the host
						// opens in the same window, and reading ends.
						if (lyr.serverType == 23 &&
								params.errorCode == 218)
						{
							map.host.showURL(dis.readUTF(), "_self");
							dis.close();
							counter2.close ();
							params.counter.close ();
							return;
						}

						// Only code 205 marks the layer as failed; other error codes leave it
						// eligible for the next request.
						lyr.metadata.loadFailed = (
								params.errorCode == 205);
						if (params.errorCode == 221)
						{
							map.broadcastMessage(11,"");
						}
						else
						{
							map.broadcastMessage(-8, lyr.getName());
						}
						addStatusInfo (params.errorCode, lyr, dis.readUTF());
					}
					else // read only data
					{
						// The per-layer size restarts the inner counter, labelled with the layer
						// name for progress messages.
						sizePacket = Readers.readInt(dis);
						counter2.setCounter(sizePacket, 
								new StringBuffer()
									.append("[ ")
									.append(lyr.getName())
									.append(']').toString());
						if (sizePacket > 0)
						{
							map.broadcastMessage(2, lyr.getName());
							try
							{
								receiveData (dis, lyr, sizePacket);
								// After vector data from a server other than type 23, the request
								// rectangle is merged into the loaded extent of every layer
								// sharing the dataset. The next processGeoRequest then subtracts
								// it and does not request that area again.
								if (lyr.serverType != 23 && lyr instanceof LayerVector)
								{
									int layerCount = params.project.getLayerCount();
									for (int kk=0; kk<layerCount;kk++)
									{
										Layer lyrD = params.project.getLayerByIndex(kk);
										if (lyrD.datasetId.equals(lyr.datasetId))
											if (params.rect != null)
												lyrD.loadedExtent.combineRect(params.rect);
									}	
								}
								if (lyr instanceof LayerZoomify)
								{
									if (lyr.isLoadComplete())
										((LayerZoomify)lyr).loadZoomifyImages(params.rect);
								}
							}
							catch (Exception e)
							{
								lyr.metadata.loadFailed = true;
								map.broadcastMessage(-8, lyr.getName());
								addStatusInfo(0, lyr, e.getMessage());
							}
						}
						// Both flags are cleared even when the packet was empty.
						lyr.metadata.forceClearCache = false;
						lyr.metadata.networkActivity = false;
						map.broadcastMessage(11,"");
					}
				}
				else // skip nonexisting layer information
				{
					addStatusInfo(205, null, datasetId);
				}
			}
			sizePacket = (int)counter2.getReceived();
			dis.close();
			counter2.close ();
			params.counter.close ();

			map.broadcastMessage(14,"");
		}
		//************************************************************** error processing
		else if (params.errorCode == 215)
		{
			bHandshake = false;
			addStatusInfo(215, null, "Server busy");
			params.counter.close ();
			map.broadcastMessage(-7,"");
		}
		else if (params.errorCode == 222)
		// session expired
		{
			bHandshake = false;
			params.counter.close ();
			restoreSession (params);			
		}
		else
		{
			// Any other code is followed by a UTF message, which is reported before the stream is
			// closed.
			bHandshake = false;
			DataInputStream dis = new DataInputStream (params.counter);
			addStatusInfo (params.errorCode, null, dis.readUTF());
			dis.close ();
			params.counter.close ();
			map.broadcastMessage(-5,"");
		}
	}	
	/**
	 * Resets the session and clears the data of all layers
	 */
	private int restoreSession(GeoReqParams params) throws Exception
	{
			sessionUser = 0; sessionMagic = 0;
			Project prj = map.getProject();
			int count = prj.getLayerCount();
			for (int i=0;i<count;i++)
			{
				Layer lyr = prj.getLayerByIndex(i);
				lyr.metadata.memsize = 0;
				lyr.clear(false);
			}

			map.extentChanged();

		return 0;
	}

	/**
	 * Returns -1 when there is nothing to fetch or a handshake is pending without a session.
	 * Returns 0 when params.getReq holds a complete GetMap URL for processGeoResponse.
	 */
	int processGeoRequest(GeoReqParams params) throws Exception 
	{
		// While the first request is still waiting for session ids, further requests are refused
		// rather than opening a second session.
		if (sessionUser == 0 && sessionMagic == 0 && bHandshake) return -1; 

		// The dynamic search runs when the project is dynamic and either it is forced, or the
		// rectangle changed and isDynamic_SearchAlways is set.
		if (params.project.isDynamic && 
				(params.project.forceSearchForDynamic || 
			(!params.rect.equals(previousRect) && params.project.isDynamic_SearchAlways)))
		{
			params.project.forceSearchForDynamic = false;
			int layerCount = params.project.getLayerCount();
            // k2 advances only when a layer is kept, because removeElementAt shifts later layers
            // down; removing A from [A,B,C] puts B at index 0, which is checked next.
            for(int k2=0;k2<layerCount; )
            {
    			Layer lyr = params.project.getLayerByIndex(k2);
            	if ((lyr.removeOutOfExtent &&
            		(lyr.isOutOfRange(map) != 0 ||
            		  lyr.isOutOfExtent(map)) ))
    			{
            		params.project.layers.removeElementAt(k2);
    				addStatusInfo (0, lyr, "Removed");
    				map.broadcastMessage (116, null);
                    // Ids of removed layers collect with a trailing comma and are sent as the l
                    // parameter of GetDs.
                    params.lyrList = params.lyrList + lyr.datasetId + ',';
                    lyr.clear(true);
                    lyr = null;
    				layerCount--;
    			}
            	else
            		k2++;
            }	

			
			
			// Marks the GetDs request as in flight until its stream is open.
			bHandshake = true;
			
			params.getReq.append(servletURL); 

			// Produces for example servletURL?rq=GetDs&bbox=x,y,x2,y2&z=<distance>.
			params.getReq
					.append('?')
					.append("rq").append('=').append("GetDs").append('&')
					.append("bbox").append('=').append(params.rect.x).append(',').append(params.rect.y).append(',')
							.append(params.rect.x2).append(',').append(params.rect.y2)
					.append("&z=").append(map.getDistance(null));
					
            if (!Strings.isNullOrBlank (params.lyrList))
            {
        		// The list is emptied after use, so the GetMap collection below starts from an
        		// empty layer list.
        		params.lyrList = params.lyrList.substring(0,params.lyrList.length() - 1); // remove last parameter separator
        		params.getReq
        			.append('&')
        			.append("l").append('=').append(params.lyrList);
        		params.lyrList = "";
            }
                    
			if (params.project.isDynamic_LayerVisible)
				params.getReq.append("&visible=ON");
			
			if (sessionUser != 0 && sessionMagic != 0)
				params.getReq.append("&id=").append(sessionUser).append("&m=").append(sessionMagic);
			
			if (params.project.sDynamoAdd.length() > 0)
				params.getReq.append("&d=").append(params.project.sDynamoAdd);
			
			if (params.project.isTimeMap)
				params.getReq.append("&tm=ON");
			
			try
			{
				params.input = (new URL(params.getReq.toString())).openStream();
				if (params.input == null)
					throw new AlovMapException(202,
							"Server busy or inaccessible");
			}
			catch (Exception e)
			{
				bHandshake = false;
				addStatusInfo(202, null, e.getMessage());
				map.broadcastMessage(-6, "");
				throw e;
			}
			
			bHandshake = false;
			
			// The GetDs reply is not zipped: error code, the two session ints, then a serialized
			// project read straight from the stream.
			params.errorCode = Readers.readInt(params.input);
			if (params.errorCode == 0)
			{
				DataInputStream dis = new DataInputStream (params.input);
				sessionUser =  dis.readInt();
				sessionMagic =  dis.readInt();
				// A temporary Project is filled from the stream, and its layers become the
				// project's dynamic layers.
				Project prj = new Project();
				try
				{
					prj.load (dis, this);
				}
				catch (Exception e) {}
				dis.close();
				map.broadcastMessage(14,"");
				
				previousRect = new FloatRectangle (params.rect);
				
				params.project.dynamicLayers = prj.layers;
				int count = params.project.dynamicLayers.size();
				if (params.project.dynamicLayers != null && count > 0)
				{
					int count3 = params.project.getLayerCount() + count;
		            for(int i=0; i < count; i++)
		            {
						Layer layer = (Layer)params.project.dynamicLayers.elementAt(i);
						if (!Strings.isNullOrBlank (layer.datasetId))
		            	{
		            		// A password remembered for the dataset wins. Otherwise the project's
		            		// default password is used when the layer has not resolved one. It is
		            		// stored under key 303 with passResolved false, so the next GetMap
		            		// sends it as a pwd_ parameter.
		            		String password = (String)params.project.datasetPasswords.get(layer.datasetId);
		            		if (password == null && !layer.metadata.passResolved)
		            			password = params.project.defaultPassword;
		            		
		            		if (password != null)
		            		{
			   					layer.metadata.put(303, password);	
								layer.metadata.passResolved = false;
		            		}
   
		            		// Every dynamic layer gets the same order: for 5 project layers, 3
		            		// dynamic layers and iDynamic_OrderOfLayers 2, drawOrder is 5+3-2 = 6.
		            		layer.drawOrder = 
		            			count3 - params.project.iDynamic_OrderOfLayers;
		            	}
		            }
				}
				map.broadcastMessage (117, null);
			}
			else if (params.errorCode == 215)
			{
				addStatusInfo(215, null, "Server busy");
				params.input.close();
				map.broadcastMessage(-7,"");
			}
			else // error message
			{
		        DataInputStream dis = new DataInputStream (params.input);
				addStatusInfo (params.errorCode, null, dis.readUTF());
				dis.close ();
				map.broadcastMessage(-5,"");
			}
		}
		
		// collect layers that need data
		params.layerCount = params.project.getLayerCount();
		
		// The pwd_ and flt_ parameters are collected separately and appended after the fixed
		// GetMap parameters.
		StringBuffer passwordParameters = new StringBuffer();
    	
		for (int i = 0; i < params.layerCount; i++)
		{
			// With req.layerId set, only that layer is handled and the loop breaks after it. An
			// unknown id clears layerId and falls back to index order.
			Layer lyr = params.req.layerId != null ?
					params.project.getLayerById(params.req.layerId) :
						params.project.getLayerByIndex(i);
  			if (lyr == null)
			{
  				params.req.layerId = null;
				lyr = params.project.getLayerByIndex(i);
			}
			String password = lyr.metadata.getVal(303);
			boolean isLoadComplete = lyr.isLoadComplete();
			boolean isSomethingVisible = lyr.isSomethingVisible(map);
			// True when no password needs sending, no empty load is forced and nothing of the
			// layer is visible; such a layer is skipped.
			boolean dontNeedToResolvePassword = 
				(lyr.isPassResolved() || Strings.isNullOrBlank (password)) 
					&& !lyr.metadata.forceEmptyLoad && !isSomethingVisible;	

			if (lyr instanceof LayerZoomify && isLoadComplete 
					&& isSomethingVisible)
				((LayerZoomify)lyr).loadZoomifyImages(params.rect);
			
			// A layer is requested when the map has no loaded extent yet, or when it is not
			// complete, not failed, not skippable and not geocoding.
			if (map.loadedExtent == null || 
				!(isLoadComplete 
					|| lyr.metadata.loadFailed
					|| dontNeedToResolvePassword
					|| lyr.isGeocoding))
			{
				// Layers whose data is not on the server are loaded through ProxyLocal.loadDirect
				// instead of being added to the URL.
				if (!lyr.isDataOnServer)
					super.loadDirect(params, lyr);
				else
				{

					// The remainder is the part of the request rectangle not yet loaded. newRect
					// grows to the union of all remainders, so one bbox covers every requested
					// layer.
					ComplexFigure remainder = lyr.loadedExtent.rectSubtract(params.rect);
	
					FloatRectangle remExt = remainder.getExtent();
					if (params.newRect == null)
						params.newRect = remExt;
					else
						params.newRect.union (remExt);
						
					// Wrapping in commas prevents partial matches: id "b" searched as ",b," in
					// ",ab,c," is not found. A null remainder means the area is already loaded.
					if (remExt != null && (',' + params.lyrList).indexOf(',' + lyr.datasetId + ',') < 0)
						{
							params.lyrList = params.lyrList + lyr.datasetId + ',';
									// add layer to URL
							if (!lyr.isPassResolved() && !Strings.isNullOrBlank (password))
							{
					            passwordParameters
					            	.append("&pwd_")
					            	.append(lyr.datasetId)
					            	.append("=")
					            	.append(URLEncoder.encode(password)); 
			            	lyr.metadata.passResolved = true;
							}
					
							if (lyr instanceof LayerVector && 
									!Strings.isNullOrBlank (((LayerVector)lyr).serverFilter))
							{
					            passwordParameters
					            	.append("&flt_")
					            	.append(lyr.datasetId)
					            	.append("=");
					            passwordParameters.append(
					            		URLEncoder.encode(((LayerVector)lyr).serverFilter)); 
							}
							
							// One mode digit per requested layer, in lyrList order: 0 for full
							// load, 3 for a forced empty load, 2 when memsize exceeds a positive
							// cachesize, else 1.
							if (lyr.isFullLoad)
								params.getMode += '0';
							else if (lyr.metadata.forceEmptyLoad)
								params.getMode += '3'; 
							else if(lyr.metadata.cachesize > 0 &&
									lyr.metadata.memsize > lyr.metadata.cachesize)
								params.getMode += '2';
							else
								params.getMode += '1';
			
						params.getMode += ",";
						
						// k counts the layers added to the URL and becomes layerCount below.
						params.k++;
						lyr.metadata.networkActivity = true;
						params.hasImage =  params.hasImage || lyr instanceof LayerRaster;
					}
				}

				if (params.req.layerId != null) break;  // if single layer to processs just one 
			}
			else if (params.req.layerId != null) break; 
		}

		params.layerCount = params.k;

		// The request is built only if some layer was added and either a session exists or no
		// handshake is pending.
		if (params.layerCount != 0 && (sessionUser != 0 || sessionMagic != 0 || !bHandshake))
		{
			bHandshake = true;
            
			// remove last parameter separator
			params.lyrList = params.lyrList.substring(0,
					params.lyrList.length() - 1); 
			params.getMode = params.getMode.substring(0,
					params.getMode.length() - 1); 

            // Resetting getReq discards the GetDs URL built earlier in the same call.
            params.getReq.setLength(0);
            params.getReq
            	.append(servletURL)
					.append('?')  
					.append("rq").append('=').append("GetMap").append('&')
					.append("bbox").append('=').append(params.newRect.x).append(',').append(params.newRect.y).append(',')
							.append(params.newRect.x2).append(',').append(params.newRect.y2)
						.append('&').append("l").append('=').append(params.lyrList).append('&')
						.append("gm").append('=').append(params.getMode)
					.append( Strings.isNullOrBlank(additionalParams) ? "" : ('&'+additionalParams));

            params.getReq.append(passwordParameters.toString());

			// send the projection only when it changed since the last request
			if (params.project.geoProjection != null)
			{
				String queryStr = URLEncoder.encode(params.project.geoProjection);
				// The same encoded projection as in the previous request is sent as "sa".
				if (lastQueryProjStr.equals(queryStr))
					queryStr = "sa";
				else
				{
					lastQueryProjStr = queryStr;
				}
				params.getReq
					.append('&')
					.append("projection")
					.append('=')
					.append(queryStr);
			}			
			return 0;
		}

		return -1;
	}

	/**
	 * Reads the proxy settings from the map parameters
	 */
	public void setupProxy(Carte map) 
	{
		// The servlet path defaults to "mapserv" and goes through MapUtils.getRealPath. The base
		// class setup runs between the servlet and maxsidsize reads.
		servletURL = MapUtils.getRealPath(map.getParameter("servlet", "mapserv"));
		additionalParams = map.getParameter("external","");

 		super.setupProxy (map);

		maxsidkb = map.getParameter ("maxsidsize", "");
	}
	/**
	* Checks the status of the project response returned by the server
	*/
	void loadProjectServer(InputStream is) throws Exception
	{
		// Checks only the leading code of a GetProject reply. On success the stream is left just
		// after the code for the caller to read the project.
		if (is == null)
			throw new AlovMapException(
					202,
					"Server busy or inaccessible");
		int fail = Readers.readInt(is);
		if (fail == 215)
			throw new AlovMapException(
					215,
					"Server busy");

		if (fail != 0)
		{
			DataInputStream dis = new DataInputStream (is);
			throw new AlovMapException(
					fail,
					dis.readUTF());
		}
	}
	
	/**
	 * Sends one GetPass request for all distinct server datasets. Each reply record is a positive
	 * int, a dataset id and two strings stored under keys 8 and 24; a value below 1 ends the list.
	 * Returns the layer matched by the last record, which is null if that id is unknown or no
	 * record came.
	 */
	public Layer hasPasswords ()
	{
		Project prj = map.getProject();
		
		// Harvesting password layers
		Layer lyrPass = null;
		int layerCount = prj.getLayerCount ();
		int k = 0;
		String lyrList = ""; 
		for (int i=0; i<layerCount;i++)
		{
			Layer lyr = prj.getLayerByIndex(i);
						
			// This uses the same comma-wrapped duplicate check as processGeoRequest, so each
			// dataset is listed once.
			if (lyr.isDataOnServer && (',' + lyrList).indexOf(',' + lyr.datasetId + ',') < 0)
			{
				lyrList += lyr.datasetId + ',';
				k++;
			}
		}
		
		if (k > 0)
		{
			lyrList = lyrList.substring(0,lyrList.length() - 1); 
			StringBuffer getReq = new StringBuffer();
			getReq.append(servletURL)
			.append('?').append("rq").append("=")
			.append("GetPass").append('&')
				.append("l").append('=').append(lyrList);
	
			URL url;
			DataInputStream dis = null;
			try
			{
				url = new URL(getReq.toString());
				InputStream input = url.openStream();
				dis = new DataInputStream (input);
				
				int errorCode = Readers.readInt(dis);
				if (errorCode == 215)
					addStatusInfo(215, null, 
						"Can't load copyright info. Server busy");
				else
				if (errorCode == 0)
				do
				{
					// k is reused here as the record marker that ends the list.
					k = Readers.readInt(dis);
					if (k < 1)
						break;
					String datasetId = dis.readUTF();
					lyrPass = prj.getLayerByDsId(datasetId);
					// For an unknown dataset both strings are still read, keeping later records
					// aligned.
					if (lyrPass == null)
					{
						dis.readUTF();
						dis.readUTF();
					}
					else // find in project 
					{
						lyrPass.metadata.passResolved = false;
						lyrPass.metadata.put(8, dis.readUTF());
						lyrPass.metadata.put(24, dis.readUTF());
					}
				}while (true);
				else
					addStatusInfo (errorCode, null, "Can't load copyright info. " + dis.readUTF());
	
			}
			catch (Exception e)
			{
				// Failures are reported as status 202 and are not rethrown, so the caller gets
				// null or the last matched layer.
				addStatusInfo(202, null, 
						"Can't load copyright info. " + e.getMessage ());
			}
			finally
			{
				try
				{
					if (dis != null)
						dis.close();
				}
				catch (Exception e) {}
			}
		}
		return lyrPass;
	}

	//*************************************************************************
	// builds a search request for a single layer
	//*************************************************************************
	int searchQuery(GeoReqParams params)
	{
        Layer lyr = params.project.getLayerById(params.req.layerId);

    	if (lyr != null && lyr.isPassResolved())
        {
        	params.getReq.append(servletURL)
				.append('?') 
				.append("rq").append('=').append("GetMap").append('&')
				.append("q").append('=').append(URLEncoder.encode(params.req.query)) 
				.append(Strings.isNullOrBlank(additionalParams) ? "" : "&" + additionalParams)
				.append('&').append("l").append('=');
				
			if (lyr.isGeocoding)
			{
				// Geocoding clears the layer first and sends the dataset id without its first
				// seven characters.
				lyr.clear(false);
				params.getReq.append(
						(lyr.datasetId).substring(7))
					.append('&').append("t")
					.append('=').append("geocode")
					.append('&').append("gm")
					.append("=0");
			}
			else
			{
				params.getReq.append(lyr.datasetId);
				// QUERY and QUERY_FULL are tested before the numeric range check. In that range,
				// types below 32 add t=id, and type 32 sends only gm.
				if (params.req.type == ProxyRequest.QUERY) // new
				{
					params.getReq
						.append('&').append("t")
						.append("=query")
						.append('&').append("gm")
						.append("=0");
				}else if (params.req.type == ProxyRequest.QUERY_FULL) // full query
				{
					params.getReq
						.append('&').append("t")
						.append("=query")
						.append('&').append("gm")
						.append('=').append(
								lyr.isFullLoad ? '0' : '1');
				}else if (params.req.type <= 32) // old modes new full
				{
					if (params.req.type < 32) // for old modes
						params.getReq.append('&').append("t")
							.append("=id");
					params.getReq.append('&').append("gm").append('=').append(
							lyr.isFullLoad ? '0' : '1');
				}
			}
			params.k = 1;
		}
		else
        {
			return -1; // layer unknown or its password is not resolved
        }
        return 0;
	}
	/**
	 *	Deserialize data stream into data model and send message to renderer
	 *	@param lyr Layer to read data to
	 * @throws Exception 
	 */
	private void receiveData (DataInputStream is, Layer lyr, int sizePacket) 
		throws Exception
	{
      	// Raster layout: width and height (kept only if the layer has none yet), four doubles of
      	// extent, one completion byte, then the image bytes.
      	Project project = map.getProject ();
      	
         if (lyr instanceof LayerRaster)
            {
            LayerRaster lyrr = (LayerRaster)lyr;
            
            int imgW = Readers.readInt (is);
            if (lyrr.imgWidth <= 0)
            	lyrr.imgWidth = imgW;

   			int imgH = Readers.readInt (is);
            if (lyrr.imgHeight <= 0)
            	lyrr.imgHeight = imgH;
            double minX = is.readDouble();
            double minY = is.readDouble();
            double maxX = is.readDouble();
            double maxY = is.readDouble();
            int iLoadCompletely = is.read();
            lyr.setLoadComplete(iLoadCompletely  != 0);
            // The image length is the packet size minus 32, so a 1032-byte packet gives 1000 image
            // bytes. A packet under 32 bytes is rejected.
            int tot = sizePacket - 32;
            if (tot < 0)
            	throw new Exception("Data packet contains damaged data. Image size " + sizePacket);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(tot, 8192));
            try
            {
	            byte[] buf = new byte[8192];
	            // read may return fewer bytes than asked, so the loop runs until tot reaches zero;
	            // an early end of stream throws EOFException.
	            while (tot > 0)
	            {
	            	int n = is.read(buf, 0, Math.min(buf.length, tot));
	            	if (n < 0)
	            		throw new EOFException();
	            	bos.write(buf, 0, n);
	            	tot -= n;
	            }
	            
	            lyrr.setImage(bos.toByteArray());
            }
            finally
            {
            	bos.close();
            }
            
            lyrr.setLayerExtent(new FloatRectangle(minX, minY, maxX, maxY));
            	
			project.setSameLayers(lyr,this);
			
			addStatusInfo(0, lyr, "Download image. " + (sizePacket - 32) + " bytes" + 
					(lyr.isLoadComplete() ? ". COMPLETE" : ""));
        	
			// The map is redrawn only when the new extent intersects the last displayed extent.
			FloatRectangle ext = lyr.getLayerExtent();
			map.addExtent(ext);
			if (map.getLastExtent ().intersects(ext) )
				map.updateMap();
        }
		else
		{
			// number of records sent
			int recCountSent = Readers.readInt(is);
			// A negative record count on a Zoomify layer means a UTF configuration follows instead
			// of records.
			if (recCountSent < 0 && lyr instanceof LayerZoomify)
			{
				String zoomifyXml = is.readUTF();
				DataProviderFile dpf = 
					(DataProviderFile)(((LayerZoomify)lyr).provider);
				dpf.loadZoomify (zoomifyXml);
				addStatusInfo 
					(0, lyr, 
					"Download Zoomify image config " + 
					zoomifyXml);
                project.setSameLayers(lyr,this);
				FloatRectangle ext = lyr.getLayerExtent();
				map.addExtent(ext);
				if (map.getLastExtent ().intersects(ext) )
					map.updateMap();
			}
			else
			{
				
				// For server type 23, or a layer whose memsize exceeds a positive cachesize,
				// same-dataset layers are cleared so new records replace rather than add.
				if (lyr.serverType == 23 ||
						(lyr.metadata.cachesize > 0 && lyr.metadata.memsize > lyr.metadata.cachesize))
				{
					project.clearSameLayers(lyr);
				}
	
				// Geometry is read as WKB only when metadata key 313 is exactly "1".
				boolean isWKB = "1".equals(lyr.metadata.getVal(313));
				
				String prevId = "";
				boolean first = true;
	      	
				int recCount = 0;
				int figureType = 0;
				
				// A separate storage with the layer's field set is opened around the record loop.
				// It is merged into the layer's storage only if at least one record arrived.
				DataStorageCompact dataStorage = new DataStorageCompact(lyr);
				dataStorage.fieldOriginalCount = lyr.dataStorage.fieldOriginalCount;
				dataStorage.assignFields(lyr.dataStorage.getFields());

				try
				{
					dataStorage.openDataStorageSave(true);
					
					for (;recCount < recCountSent; recCount++)
					{
						String id = is.readUTF();
						// Only the first pair of equal consecutive ids is reported; after that,
						// first is false and no more comparisons are made.
						if (first)
							if (id.equals(prevId))
							{
								first = false;
								// warn about doubling
								addStatusInfo(0, 
											lyr, "WARNING#" +
											115);
							}
						prevId = id;
	
						Record rec = lyr.newRecord(-1);
						rec.setId(id);

						try
						{
							figureType = Record.readFromStream (rec, is, true, isWKB);
							// The first record's figure type sets the layer's object type when
							// none is set yet.
							if (lyr.objectType < 1)
							{
								lyr.objectType = figureType;
								project.setSameLayers(lyr,this);
							}
	
						}
						catch (Exception e)
						{
							throw new Exception (
								"Data packet contains damaged data. Can't read geo data " +
								"\n Record id=" + id + "    " + e.getMessage());
						}
	
						int k;
						// Values are read in field order by type code: 1, -1 and 12 as UTF; 91 to
						// 93 as long dates; -6 and -7 as bytes; 4 as int; 2, 3, 6 and 7 as float;
						// 5 as short; 8 as double; -5 as long. Any other code reads nothing and
						// stores "".
						for (int i = 0; i < lyr.dataStorage.fieldOriginalCount; i++)
						{
							k = 0;
							switch (lyr.getFieldDef(i).type)
							{
								case 1:
								case -1: 
								case 12:
									{
										String s = new String(is.readUTF());
										k = s.length();
										rec.setField(i, s);
										break;
									}
								case 91:
								case 92:
								case 93:
									rec.setField (i, new Date (is.readLong()));
									k = 8;
								break;
								case -6: // Byte
								case -7: // Byte
									rec.setField(i, new Byte(is.readByte()));
									k = 1;
								break;
								case 4: // Integer
									rec.setField(i, new Integer(is.readInt()));
									k = 4;
								break;
								case 2: // Float
								case 3: // Float
								case 6: // Float
								case 7: // Float
									rec.setField(i, new Float(is.readFloat()));
									k = 4;
								break;
								case 5: // Short
									rec.setField(i, new Short((short)is.readShort()));
									k = 2;
								break;
								case 8: // Double
									rec.setField(i, new Double(is.readDouble()));
									k = 8;
								break;
								case -5: // Long
									rec.setField(i, new Long(is.readLong()));
									k = 8;
								break;
								default:
									rec.setField(i, "");
								break;
							}
	                    }
							lyr.addRecord(rec);
						} 
				} finally
				{
					// The save session is closed even when a record fails to parse.
					dataStorage.closeDataStorageSave();
				}
						
				// A trailing UTF string is read and discarded, then one byte gives the completion
				// flag.
				is.readUTF();
	            lyr.setLoadComplete (is.read () != 0);
	        	
				if (recCount > 0)
				{
					lyr.dataStorage.unionStorages(dataStorage);
	        	
					FloatRectangle ext = lyr.getLayerExtent();
					map.addExtent(ext);
	
					if (map.getLastExtent().intersects(ext))
						map.updateMap();
				}
				// memsize grows by each packet's size, which feeds the cache checks here and in
				// processGeoRequest.
				lyr.metadata.memsize += sizePacket;				
				addStatusInfo(0, lyr, "Download " + recCount + "/" + 
						recCountSent + " records. " + 
						sizePacket + " bytes"
						+ (lyr.isLoadComplete() ? ". COMPLETE" : ""));
			}
		}
	}


  /**
   * returns parameter recquired in url String
   */
   static String getParam (String url, String param, String def)
   {
         try
         {
             StringTokenizer st = new StringTokenizer (url, "&");
             while (st.hasMoreTokens ())
             {
               String ss = st.nextToken ();
               int k = ss.indexOf ('=');
               if (k > 0 && k < ss.length ()-1)
               if (ss.substring (0, k).equalsIgnoreCase (param))
                   return ss.substring (k+1);
             }
         } catch (Exception e) {}
     return def;
   }

 	/**
  * Retrieves resource associated with LinkSource
  */
	void doAttribRequest (ProxyRequest req) throws Exception
	{
		if (req.layerId == null) return;
		
    Project project = map.getProject();
		Layer layer = project.getLayerById(req.layerId);

		if (layer == null || !layer.canSearch) return;

		String sUrl = null;
		RecordsArray records = null;
		String link;

		if (req.type == ProxyRequest.SEARCH ||
        req.type == ProxyRequest.QUERY_FULL)
    {
        link = layer.linkSearch != null ?
           	layer.linkSearch : project.linkSearch;
    }else
    {
    	
      records = layer.getSelection();
  		if (req.type == ProxyRequest.SELECTION || 
              MapUtils.isNotEmptyRecs(records))
		{
   			LayerVector lyr = (LayerVector)layer;
   			link = lyr.linkInfo != null ? 
   				lyr.linkInfo : project.linkInfo;
   			
   			if (link != null)
   			{
	      	StringBuffer sQuery = new StringBuffer();
	      	int selectionSize = records != null ? records.size() : 0;
	      	// At most 255 selected ids are joined with commas into req.query.
	      	if (selectionSize > 255) selectionSize = 255;
		      	for (int i=0; i<selectionSize; i++)
		      	{
		      		Record rec = records.getRecord(i, 1);
		      		sQuery.append(lyr.getId(rec)).append(',');
		      	}
	         if (sQuery.length() > 0)
	         	req.query = sQuery.toString().substring(0,sQuery.length() - 1);
	      }
      }else
      	link = layer.linkMain != null ? 
      			layer.linkMain : project.linkMain;        
    }
				
		// The session id and magic are passed as an extra parameter string, so the link can carry
		// the current session.
		sUrl = layer.getWebLink(link, 
				records, req.query, req.extent,
				"id=" + sessionUser + "&m=" + sessionMagic);
	
  	if (sUrl != null)
		{
		  map.showURL(sUrl);
		}

  	// attempt to show a dataset attributes window instead 
  	// if no URL is defined
  	else if (layer instanceof LayerVector)
  	{	if (!map.showFrame) return;

      LayerVector lyr = (LayerVector)layer;
      if (req.type == ProxyRequest.SEARCH ||
            req.type == ProxyRequest.QUERY_FULL) // show local attributes window
  {
          // Data is fetched first when it is incomplete and server-held, so the local search below
          // runs over loaded records.
          if (!layer.isLoadComplete() && 
              layer.isDataOnServer && 
              layer.serverType != 23)
            doGeoRequest(req);
          
          if (req.type == ProxyRequest.SEARCH)
            records = lyr.findBySearchField(req.query);
          else
            records = lyr.findByExpression(req.query);

          if (records == null || records.size() == 0)
            {map.broadcastMessage (114,"");}
          else
            {map.broadcastMessage (115, String.valueOf(records.size()));}
        }

  // information has to be still shown even if failed
        // if single record and zoom on 1 object necessary
        if (records != null && records.size() == 1  && zoomToOneResult &&
           req.type == ProxyRequest.SEARCH)
          map.selectObjects(lyr, records);
      else
        map.host.showAttributes(lyr, records);
    }
	}
}
