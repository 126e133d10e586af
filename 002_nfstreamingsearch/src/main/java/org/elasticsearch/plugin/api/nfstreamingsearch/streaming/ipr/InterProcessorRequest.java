/*
 * Carries a request between processors. An IPRFilter names the wanted capability and, optionally,
 * a destination processor. A mutable attribute map holds values that callers add with addAttr or
 * read back through getAttributeMap.
 */
package org.elasticsearch.plugin.api.nfstreamingsearch.streaming.ipr;

import java.util.HashMap;

/**********************************************************************
 * Request passed between processors, addressed by capability and
 * optionally by destination processor name, carrying an attribute map.
 *
 */
public class InterProcessorRequest {
  public static enum Where {
    BEFOREINCHAIN, AFTERINCHAIN, ALLINCHAIN
  };

  /**
   * IPRFilter is a non-static inner class, so creating one needs an enclosing
   * InterProcessorRequest instance.
   */
  public class IPRFilter {
    /**
       * processorName
       * destination processor name.
       *
       */
    public String processorName;

    /**
       * capability
       * Capability (Data, SearchIndex, Size etc) being asked for.
       *
       */
    public String capability;

    public IPRFilter(String pname, String cap) {
      this.processorName = pname;
      this.capability = cap;
    }
  };

  private IPRFilter filter;
  private HashMap<String, Object> attributeMap;

  public InterProcessorRequest.IPRFilter getFilter() {
    return this.filter;
  }

  public void setFilter(InterProcessorRequest.IPRFilter filter) {
    this.filter = filter;
  }

  public HashMap<String, Object> getAttributeMap() {
    return this.attributeMap;
  }

  public void setAttributeMap(HashMap<String, Object> attributeMap) {
    this.attributeMap = attributeMap;
  }

  /**
   * A null attrmap is swapped for a new empty map, so addAttr works right after construction. A
   * non-null map is stored as given, so later addAttr calls show up in the caller's map. The order
   * here is capability then processorName, the reverse of the IPRFilter constructor.
   */
  public InterProcessorRequest(String capability, String processorName, String sourceProcessorName, HashMap<String, Object> attrmap){
   
    attrmap = attrmap != null ? attrmap :  new HashMap<>();
    this.attributeMap = attrmap;
    this.filter = new InterProcessorRequest.IPRFilter( processorName, capability);
  }
  
  public void addAttr(String key, Object value) {
    this.attributeMap.put(key, value);
  }
}
