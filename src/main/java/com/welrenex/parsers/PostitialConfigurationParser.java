package com.welrenex.parsers;

import com.welrenex.PicDial.beans.web.response.PostitialConfigurationResponse;
import com.welrenex.data.pojos.TerminationType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a GetPostitialConfiguration reply. The "r" element carries, beside s, i and m: pcfv
 * (config version, required), mapd (max ads per day), in (interval), e (enabled), ed (events
 * disabled), a (assets), hs (home screens) and krm (kitkat). Each ad source is a "t" element: st
 * (source type id), pa (partner ad source id), ac (partner account id), p (priority), ri (refresh
 * interval), atp (ad type priority, "1,2,3"), tr (trigger id), fp and sp (first and subsequent
 * percentage, 100 when absent) and k (kitkat). "pc" flags an update. A missing number reads as 0.
 */
public class PostitialConfigurationParser extends UpdateFlagParser {

	private String configVersion;
	private int maxAdsPerDay;
	private int interval;
	private boolean enabled;
	private boolean eventsDisabled;
	private String assets;
	private String homeScreens;
	private boolean kitkat;
	private final Set<TerminationType> terminationTypes = new HashSet<TerminationType>();

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
		String elementName = getName(localName, qName);
		if (elementName.equals("r")) {
			configVersion = atts.getValue("pcfv");
			maxAdsPerDay = number(atts, "mapd", 0);
			interval = number(atts, "in", 0);
			enabled = Boolean.parseBoolean(atts.getValue("e"));
			eventsDisabled = Boolean.parseBoolean(atts.getValue("ed"));
			assets = atts.getValue("a");
			homeScreens = atts.getValue("hs");
			kitkat = Boolean.parseBoolean(atts.getValue("krm"));
		}
		else if (elementName.equals("t")) {
			List<Integer> adTypePriority = new ArrayList<Integer>();
			String priorities = atts.getValue("atp");
			if (priorities != null && !priorities.trim().equals("")) {
				for (String item : priorities.split(",")) {
					adTypePriority.add(parse(item, "atp"));
				}
			}
			terminationTypes.add(new TerminationType(number(atts, "st", 0), number(atts, "pa", 0), atts.getValue("ac"),
					number(atts, "p", 0), number(atts, "ri", 0), adTypePriority, number(atts, "tr", 0),
					number(atts, "fp", 100), number(atts, "sp", 100), Boolean.parseBoolean(atts.getValue("k"))));
		}
		super.startElement(uri, localName, qName, atts);
	}

	private static int number(final Attributes atts, final String name, final int absent) throws SAXException {
		String value = atts.getValue(name);
		return value == null ? absent : parse(value, name);
	}

	private static int parse(final String value, final String name) throws SAXException {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new SAXException("<PostitialConfigurationParser><1>, " + name + " is not a number: " + value);
		}
	}

	public PostitialConfigurationResponse produce() {
		return new PostitialConfigurationResponse(configVersion, maxAdsPerDay, interval, enabled, s, m, i,
				terminationTypes, eventsDisabled, assets, homeScreens, kitkat);
	}
}
