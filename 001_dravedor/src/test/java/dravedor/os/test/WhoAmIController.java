package dravedor.os.test;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Test endpoint of the domains the tests start: answers the user the request runs as. */
@RestController
public class WhoAmIController {

    @RequestMapping("/test/whoami")
    public String whoami() {
        // String.valueOf turns a missing user into the text "null".
        return String.valueOf(InDomain.user());
    }
}
