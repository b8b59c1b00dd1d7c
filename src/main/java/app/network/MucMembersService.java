package app.network;

import ak.smack.TopicAdapter;

public interface MucMembersService {
    /**
     * callId is the only parameter sent to app/get_openmcu_members.
     */
    @nf.f_2("app/get_openmcu_members")
    dc.z<TopicAdapter> getMUCMembers(@nf.t_2("callId") String callId);
}
