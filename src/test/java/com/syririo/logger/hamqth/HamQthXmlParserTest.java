/*
 * Feeds HamQthXmlParser with HamQTH replies built by parse, which wraps the given body lines in an
 * XML declaration and a namespaced HamQTH root and ends every line with '\r'. A login reply turns
 * into one Session with an id, an error reply into one Session with an error text, and a search
 * reply into one HamQthInfo whose fields are checked together.
 */
package com.syririo.logger.hamqth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HamQthXmlParserTest {

    /** The reply as HamQthClient hands it over: every line ended by '\r'. */
    private static List parse(String... body) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\r<HamQTH version=\"2.7\" xmlns=\"https://www.hamqth.com\">\r");
        for (String line : body) xml.append(line).append('\r');
        // The result is a raw List whose single item is either a Session or a HamQthInfo,
        // depending on the reply.
        return new HamQthXmlParser().parse(xml.append("</HamQTH>\r").toString());
    }

    @Test
    public void loginReplyGivesSession() throws Exception {
        List result = parse("<session>", "<session_id>0a1b2c3d4e5f</session_id>", "</session>");
        assertEquals(1, result.size());
        Session session = (Session) result.get(0);
        assertEquals("0a1b2c3d4e5f", session.sessionId);
        // A login reply leaves error null.
        assertNull(session.error);
    }

    @Test
    public void errorReplyGivesSessionWithError() throws Exception {
        Session session = (Session) parse("<session>", "<error>Callsign not found</error>", "</session>").get(0);
        assertNull(session.sessionId);
        assertEquals("Callsign not found", session.error);
    }

    @Test
    public void searchReplyFillsStationInfo() throws Exception {
        // The adif tag and the nested extra element have no field in the check, and web, which
        // comes after them, must still be read.
        List result = parse("<search>", "<callsign>ok1xyz</callsign>", "<nick>Jan</nick>", "<qth>Brno</qth>",
                "<country>Czech Republic</country>", "<adif>503</adif>", "<itu>28</itu>", "<cq>15</cq>",
                "<grid>JN89hf</grid>", "<adr_name>Jan Novak</adr_name>", "<adr_street1>Hlavni 1</adr_street1>",
                "<adr_city>Brno</adr_city>", "<adr_zip>60200</adr_zip>", "<adr_country>Czechia</adr_country>",
                "<lotw>Y</lotw>", "<qsl>N</qsl>", "<qsldirect>Y</qsldirect>", "<eqsl>?</eqsl>",
                "<email></email>", "<extra><inner>skipped</inner></extra>", "<web>ok1xyz.example</web>", "</search>");
        assertEquals(1, result.size());
        HamQthInfo i = (HamQthInfo) result.get(0);
        // The eighteen fields are joined with "|"; the empty pair between "?" and the web address
        // shows that the empty email tag gives an empty string, since a null would be joined as
        // "null".
        assertEquals("ok1xyz|Jan|Brno|Czech Republic|28|15|JN89hf|Jan Novak|Hlavni 1|Brno|60200|Czechia|Y|N|Y|?||ok1xyz.example",
                String.join("|", i.callsign, i.nick, i.qth, i.country, i.itu, i.cq, i.grid, i.adrName, i.adrStreet1,
                        i.adrCity, i.adrZip, i.adrCountry, i.lotw, i.qsl, i.qslDirect, i.eqsl, i.email, i.web));
    }
}
