package unnamed;

//Key/value pair
public class KeyValue2 {
/**Key*/
public String key;
/**Value*/
public String value;
/**
 * New key/value
 * @param key
 * @param value
 */
public KeyValue2(String key,String value){
	this.key=key;
	this.value=value;
}
}
