/*
 * Builds a render engine for an integer type code fixed at construction. It hands the shared
 * context, the caller's properties and the listener to a context factory method, or for code 4 to
 * a TypeDetectionRenderEngine.
 */
package com.welrenex.highlander.engine.render;

import com.welrenex.context.WelreNexContext;
import com.welrenex.highlander.engine.EngineListener;
import com.welrenex.highlander.exception.HighlanderException;

import java.util.Map;

public class RenderEngineProvider {

	private final WelreNexContext context;
	private final int renderEngineType;
	
	
	
	public RenderEngineProvider(WelreNexContext context, int renderEngineType) {
		this.context = context;
		this.renderEngineType = renderEngineType;
	}



	public RenderEngine createRenderEngine(Map<String,String> properties, EngineListener listener) throws HighlanderException {
		RenderEngine returnVal;
		// Codes 2 and 6 both give the URL video engine. A code outside 1 to 6 is only caught here,
		// as an unchecked RuntimeException.
		switch (renderEngineType) {
		case 1:
			returnVal = context.createURLWebRenderEngine(context, properties, listener);
			break;
		case 2:
			returnVal = context.createURLVideoRenderEngine(context, properties, listener);
			break;
		case 3:
			returnVal = context.createVastRenderEngine(context, properties, listener);
			break;
		case 4:
			returnVal = new TypeDetectionRenderEngine(context, properties, listener);
			break;
		case 5:
			returnVal = context.createImageViewRenderEngine(context, properties, listener);
			break;
		case 6:
			returnVal = context.createURLVideoRenderEngine(context, properties, listener);
			break;
		default:
			throw new RuntimeException("render type not useable" + renderEngineType);
		}
		return returnVal;
	}

}
