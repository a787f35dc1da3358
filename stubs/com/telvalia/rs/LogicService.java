// Stand-in for the maker's platform REST entry for logics: POST /rs/logic/{logic} runs that logic.
package com.telvalia.rs;

import com.telvalia.logic.LogicServer;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("logic")
public class LogicService {

    @Autowired
    private LogicServer logicServer;

    @POST
    @Path("{logic}")
    public String xtSave(@PathParam("logic") String logicName, String values) throws Exception {
        Object result = logicServer.run(logicName, values);
        return result == null ? null : result.toString();
    }
}
