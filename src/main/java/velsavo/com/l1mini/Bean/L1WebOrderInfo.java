package velsavo.com.l1mini.Bean;

/**
 * Plain holder that Gson fills from the backend's answer to an order request. No caller reads
 * any of its fields, so it declares none and every key of the answer is dropped.
 */
public class L1WebOrderInfo {
}
