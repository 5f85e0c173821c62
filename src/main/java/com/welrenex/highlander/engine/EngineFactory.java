/*
 * Builds the solicit engine that matches a schema's request-engine code, giving each engine the
 * same context, global properties, render-engine provider and bulk executor.
 */
package com.welrenex.highlander.engine;

import com.welrenex.context.WelreNexContext;
import com.welrenex.highlander.beans.OAuthSolicitSchema;
import com.welrenex.highlander.beans.Schema;
import com.welrenex.highlander.beans.SolicitSchema;
import com.welrenex.highlander.engine.render.RenderEngineProvider;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public class EngineFactory {

	private EngineFactory() {
	}

	/**
	 * Code 1 maps to DefaultSolicitEngine, 2 to OAuthSolicitEngine, 3 to
	 * JavascriptRedirectSolicitEngine and 4 to RedirectSolicitEngine. Any other code throws
	 * IllegalArgumentException. The schema is cast to the type its engine needs, so code 2 with a
	 * schema that is not an OAuthSolicitSchema throws ClassCastException.
	 */
	public static Engine<? extends Schema> createEngine(WelreNexContext context, Schema schema,
			RenderEngineProvider renderEngineProvider, Map<String, String> globalProperties,
			ExecutorService bulkThreads) {
		Engine<? extends Schema> returnVal;
		switch (schema.getRequestEngine()) {
		case 1:
			returnVal = new DefaultSolicitEngine<SolicitSchema>(context, globalProperties, renderEngineProvider,
					(SolicitSchema) schema, bulkThreads);
			break;
		case 2:
			returnVal = new OAuthSolicitEngine(context, globalProperties, renderEngineProvider,
					(OAuthSolicitSchema) schema, bulkThreads);
			break;
		case 3:
			returnVal = new JavascriptRedirectSolicitEngine(context, globalProperties, renderEngineProvider,
					(SolicitSchema) schema, bulkThreads);
			break;
		case 4:
			returnVal = new RedirectSolicitEngine(context, globalProperties, renderEngineProvider,
					(SolicitSchema) schema, bulkThreads);
			break;
		default:
			throw new IllegalArgumentException("Invalid engine type");
		}
		return returnVal;
	}

}
