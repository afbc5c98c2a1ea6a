package codec;

/**
 * Stand-in for the app's decoder of its hidden strings (m1…m36, r_string and a_string in
 * strings.xml). The real decoding is not part of this build: decode returns the text it is given,
 * and each hidden string is a placeholder holding its own name, so no message, address or key is
 * revealed or made, and the licence check stays in force.
 */
public class Decoder {

    public String decode(String key, String text) {
        return text;
    }
}
