/*
 * Answers a health request by building a fresh SystemHealthHelper, running its metric pass and
 * copying each figure into the response. It also adds the active signing-agent counts from
 * SigningQueueService. No state is kept between requests apart from the helper's static uptime
 * fields.
 */
package com.privavik.pulse.server.delivery.ws.health;

import com.privavik.pulse.common.delivery.ws.health.SystemHealthRequest;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthResponse;
import com.privavik.pulse.server.delivery.ws.DeliveryWebServiceServlet;
import com.privavik.pulse.server.delivery.ws.signing.SigningQueueService;

public class SystemHealthService extends DeliveryWebServiceServlet<SystemHealthRequest,SystemHealthResponse> {   
   private static final long serialVersionUID = 7339618627294846298L;

   public SystemHealthService() {
      super(SystemHealthRequest.class);      
   }

   @Override
   protected SystemHealthResponse invoke(SystemHealthRequest request) 
         throws Exception {
      // A new helper per request, so the non-static figures never carry over from an earlier
      // request.
      SystemHealthHelper helper = new SystemHealthHelper();
      // Must come before the getters; without it they return only the field defaults.
      helper.calculateMetrics();
   
      //Fill response object
      SystemHealthResponse    response = new SystemHealthResponse();
      response.setSystemCpuUsage(helper.getSystemCpuUsage());
      // The "uptime" sent for the system is the boot timestamp in epoch ms, not a duration.
      response.setSystemUptime(helper.getSystemUptimeDate());
      response.setTotalRam(helper.getTotalRam());
      response.setUsedRam(helper.getUsedRam());
      
      
      // JVM uptime as a duration in milliseconds, unlike the system value above.
      response.setServerUptime(helper.getServerUptime());
      response.setServerCpuUsage(helper.getServerCpuUsage());
      response.setTotalHeap(helper.getTotalHeap());
      response.setUsedHeap(helper.getUsedHeap()); 
      response.setResidentServerMemory(helper.getResidentServerMemory());
      response.setTotalServerMemory(helper.getTotalServerMemory());
      
      response.setDiskFree(helper.getDiskFree());
      
      // Both agent figures come from the shared SigningQueueService instance.
      response.setOsxSigningAgents(SigningQueueService.getInstance().getActiveOSXAgent());
      response.setWinSigningAgents(SigningQueueService.getInstance().getActiveWinAgent());      
      
      return response;
   }   
   

}
