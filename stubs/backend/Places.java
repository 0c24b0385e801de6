/*
 * The place list the map service stand-ins answer from (see README "Stand-ins"): a few public places
 * in São Paulo, each a name, its address parts and its coordinates.
 */
package backend;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Places {

    public static final class Place {
        public final String name, street, number, district, city, state, zip, country;
        public final double lat, lng;

        Place(String name, String street, String number, String district, String city, String state, String zip,
              String country, double lat, double lng) {
            this.name = name;
            this.street = street;
            this.number = number;
            this.district = district;
            this.city = city;
            this.state = state;
            this.zip = zip;
            this.country = country;
            this.lat = lat;
            this.lng = lng;
        }

        /** As Google writes it, e.g. "Avenida Paulista, 1578 - Bela Vista, São Paulo - SP, 01310-200, Brasil". */
        public String formattedAddress() {
            return street + (number.isEmpty() ? "" : ", " + number) + " - " + district + ", " + city + " - " + state
                    + ", " + zip + ", " + country;
        }
    }

    public static final List<Place> ALL = Collections.unmodifiableList(Arrays.asList(
            new Place("Museu de Arte de São Paulo", "Avenida Paulista", "1578", "Bela Vista", "São Paulo", "SP",
                    "01310-200", "Brasil", -23.561414, -46.655881),
            new Place("Conjunto Nacional", "Avenida Paulista", "2073", "Consolação", "São Paulo", "SP",
                    "01311-300", "Brasil", -23.557860, -46.660780),
            new Place("Estação da Luz", "Praça da Luz", "1", "Luz", "São Paulo", "SP",
                    "01120-010", "Brasil", -23.534504, -46.635225),
            new Place("Mercado Municipal", "Rua da Cantareira", "306", "Centro Histórico", "São Paulo", "SP",
                    "01024-000", "Brasil", -23.541726, -46.629749),
            new Place("Shopping Ibirapuera", "Avenida Ibirapuera", "3103", "Moema", "São Paulo", "SP",
                    "04029-902", "Brasil", -23.610282, -46.666389),
            new Place("Allianz Parque", "Avenida Francisco Matarazzo", "1705", "Água Branca", "São Paulo", "SP",
                    "05001-200", "Brasil", -23.527452, -46.678615),
            new Place("Aeroporto de Congonhas", "Avenida Washington Luís", "", "Vila Congonhas", "São Paulo", "SP",
                    "04626-911", "Brasil", -23.626117, -46.659115),
            new Place("Estádio do Morumbi", "Praça Roberto Gomes Pedrosa", "1", "Morumbi", "São Paulo", "SP",
                    "05653-070", "Brasil", -23.600092, -46.720193),
            new Place("Jardim Botânico", "Rua Engenheiro Ostoja Roguski", "", "Jardim Botânico", "Curitiba", "PR",
                    "80210-390", "Brasil", -25.441105, -49.237098)));

    private Places() {
    }

    /** Great-circle distance in meters (haversine, mean earth radius). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    /** The listed place nearest to the point. */
    public static Place nearest(double lat, double lng) {
        // Every point, however far away, resolves to one of the nine listed places, unlike
        // Google's reverse geocoding, which gives the real address found there or ZERO_RESULTS
        // where there is none.
        Place best = null;
        for (Place place : ALL) {
            if (best == null || distance(lat, lng, place.lat, place.lng) < distance(lat, lng, best.lat, best.lng)) {
                best = place;
            }
        }
        return best;
    }

    /** The places whose name and address hold every word of the text (case and accents ignored). */
    public static List<Place> search(String text) {
        // Only the nine listed places can match, and only when every word of the text appears in
        // one, unlike Google's geocoding, which finds any real address, including from partial
        // text.
        List<Place> found = new ArrayList<>();
        String[] words = plain(text).split("[^a-z0-9]+");
        if (plain(text).trim().isEmpty()) return found;
        for (Place place : ALL) {
            String haystack = plain(place.name + " " + place.formattedAddress());
            boolean all = true;
            for (String word : words) {
                if (!word.isEmpty() && !haystack.contains(word)) all = false;
            }
            if (all) found.add(place);
        }
        return found;
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
